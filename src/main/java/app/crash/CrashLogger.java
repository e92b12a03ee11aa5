/*
 * Builds plain-text reports from uncaught throwables, from buffered key=value exit files in
 * external storage and from the system's process exit records, and keeps a size-capped rolling log
 * beside them. processPendingExits is the main path: under the shared lock it converts pending
 * exit files, imports external log lines, records exit records newer than a timestamp kept in
 * SharedPreferences, and deletes reports past the first twelve of the sorted list. writeReportFile
 * puts the timestamp at the start of each report name, and hasRecentReport later parses it back to
 * skip duplicate crash reports. writeCrashReport and writeLogEntry take no Context and do nothing
 * while appContext is null.
 */
package app.crash;

import app.strings.StringDecoder;

import compat.ExitInfoLister;
import util.FileAgeComparator;
import tools.FontProviderBase;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Writes crash and process-exit reports and a rolling log under the app's files directory.
public abstract class CrashLogger {

	/**
	 * Caps on how deep a cause chain is followed and how many frames per throwable go into a crash
	 * report.
	 */
	private static final int MAX_CAUSE_DEPTH = 6;
	private static final int MAX_FRAMES = 40;
	/**
	 * Two reports of the same kind whose timestamps differ by less than this count as the same
	 * event.
	 */
	private static final long MIN_DUPLICATE_WINDOW_MS = 20_000L;
	/**
	 * Byte caps for reading an exit-record trace and the external log file. Longer input is cut at
	 * the cap, not rejected.
	 */
	private static final int STDERR_TRACE_LIMIT_BYTES = 2 * 1024 * 1024;
	private static final int LOGCAT_BUFFER_LIMIT_BYTES = 64 * 1024;

	// Context used for writing; nothing is written while it is null.
	public static volatile Context appContext;

	// Serializes access to the shared log file and the report directory.
	public static final Object lock;

	static {
		StringDecoder.decode(-36222378110472L);
		StringDecoder.decode(-36291097587208L);
		// The monitor is reentrant, so code holding it can still call writeLogEntry, which locks
		// it again.
		lock = new Object();
	}

	// Makes a crash report file for an uncaught throwable (JVM-level only).
	public static void writeCrashReport(Thread thread, Throwable throwable) {
		// Reading the volatile once keeps a concurrent reset to null from affecting the rest of
		// this call.
		Context context = appContext;
		if (context == null)
			return;
		var sb = new StringBuilder(4096);
		long timestamp = System.currentTimeMillis();
		sb.append(StringDecoder.decode(-27104162541064L));
		sb.append(StringDecoder.decode(-27271666265608L)).append(formatTime(timestamp)).append('\n');
		sb.append(StringDecoder.decode(-27301731036680L)).append(StringDecoder.decode(-35646852492808L)).append('\n');
		sb.append(StringDecoder.decode(-27344680709640L)).append(thread != null ? sanitize(thread.getName()) : StringDecoder.decode(-27374745480712L)).append('\n');
		Throwable t = throwable;
		// Each pass moves to getCause(), so at most 6 throwables are written. A cycle in the chain
		// cannot loop forever.
		for (int depth = 0; t != null && depth < MAX_CAUSE_DEPTH; depth++, t = t.getCause()) {
			// The outer throwable and its causes get different leading labels, chosen by depth.
			sb.append(StringDecoder.decode(depth == 0 ? -27383335415304L : -27387630382600L)).append(t.getClass().getName());
			if (t.getMessage() != null)
				sb.append(StringDecoder.decode(-27447759924744L)).append(sanitize(t.getMessage()));
			sb.append('\n');
			StackTraceElement[] frames = t.getStackTrace();
			// Each throwable adds at most 40 frames. A chain of 6 gives at most 240 frame lines.
			for (int i = 0; i < Math.min(MAX_FRAMES, frames.length); i++)
				sb.append(StringDecoder.decode(-27460644826632L)).append(frames[i]).append('\n');
		}
		// The report is named from the same timestamp as the time line above, so hasRecentReport
		// can match it against exit records.
		writeReportFile(timestamp, context, StringDecoder.decode(-27495004565000L), sb.toString());
	}

	// Appends one line to the rolling plain-text log (crash report files are written by writeCrashReport).
	public static void writeLogEntry(String tag, String msg, Throwable throwable) {
		Context context = appContext;
		if (context == null)
			return;
		var sb = new StringBuilder(160);
		sb.append(formatTime(System.currentTimeMillis()))
				.append(StringDecoder.decode(-26945248751112L)).append(sanitize(tag)).append(StringDecoder.decode(-26962428620296L))
				.append(sanitize(msg));
		if (throwable != null) {
			sb.append(StringDecoder.decode(-26975313522184L));
			// Walk a bounded cause chain, then add the first few frames of the outer throwable.
			var detail = new StringBuilder();
			Throwable t = throwable;
			// The log line is kept short: at most 4 throwables, with their names and messages
			// only.
			for (int depth = 0; t != null && depth < 4; depth++, t = t.getCause()) {
				if (depth > 0)
					detail.append(StringDecoder.decode(-27039738031624L));
				detail.append(t.getClass().getName());
				if (t.getMessage() != null)
					detail.append(StringDecoder.decode(-27061212868104L)).append(sanitize(t.getMessage()));
			}
			// Frames come only from the outer throwable, not from its causes.
			StackTraceElement[] frames = throwable.getStackTrace();
			for (int i = 0; i < Math.min(3, frames.length); i++)
				detail.append(StringDecoder.decode(-27074097769992L)).append(frames[i]);
			sb.append(detail);
		}
		sb.append('\n');
		// Trim and append run under the lock so that concurrent writers do not interleave bytes or
		// trim while another appends.
		synchronized (lock) {
			File log = new File(getLogDir(context), StringDecoder.decode(-26988198424072L));
			try {
				// Trimming runs before the append, so the file can briefly exceed 128 KB by the
				// size of one entry.
				trimFile(log);
				try (FileOutputStream fout = new FileOutputStream(log, true)) {
					fout.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException ignored) {}
		}
	}

	// Returns the directory where report files live.
	public static File getLogDir(Context context) {
		// The result of mkdirs is ignored, so callers can get a path that does not exist. Later
		// writes then fail and are swallowed.
		File dir = new File(context.getFilesDir(), StringDecoder.decode(-35853010923016L));
		if (!dir.isDirectory())
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
		return dir;
	}

	// Lists all archived report files, sorted by FileAgeComparator.
	public static ArrayList<File> listLogFiles(Context context) {
		// listFiles returns null if the directory is missing or unreadable. That case gives an
		// empty list below.
		File[] files = new File(getLogDir(context), StringDecoder.decode(-32013310160392L)).listFiles(new NameFilter(0));
		ArrayList<File> logFiles = new ArrayList<>();
		if (files == null)
			return logFiles;
		logFiles.addAll(Arrays.asList(files));
		// processPendingExits keeps the first 12 entries in this order, so this comparator decides
		// which reports survive pruning.
		logFiles.sort(new FileAgeComparator(1));
		return logFiles;
	}

	public static String formatTime(long timestamp) {
		// A new SimpleDateFormat is built per call, because instances are not thread-safe and this
		// method is reached from several threads.
		return new SimpleDateFormat(StringDecoder.decode(-35895960595976L), Locale.ROOT).format(new Date(timestamp));
	}

	// Formats a byte count as gigabytes.
	public static String formatGigabytes(long bytes) {
		// Divides by 2^30. For example, 3221225472 bytes becomes 3.0 before it is formatted.
		return String.format(Locale.ROOT, StringDecoder.decode(-36102119026184L), bytes / (1024d * 1024 * 1024));
	}

	// Writes one report file named after the timestamp and the kind of report.
	public static void writeReportFile(long timestamp, Context context, String kind, String content) {
		File dir = new File(getLogDir(context), StringDecoder.decode(-31918820879880L));
		// If the directory cannot be created, the report is dropped without an error.
		if (!dir.isDirectory() && !dir.mkdirs())
			return;
		// Reports with the same timestamp and kind share a name, so the later write replaces the
		// earlier one.
		File file = new File(dir, timestamp + StringDecoder.decode(-31953180618248L) + kind + StringDecoder.decode(-31961770552840L));
		try (FileOutputStream fout = new FileOutputStream(file, false)) {
			fout.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {}
	}

	// True if a report of the given kind already exists within the dedup window around the timestamp.
	public static boolean hasRecentReport(Context context, long timestamp, String kind) {
		for (File file : listLogFiles(context)) {
			String name = file.getName();
			// Only names ending in the given kind and suffix are checked. Reports of other kinds
			// never suppress this one.
			if (!name.endsWith(StringDecoder.decode(-31983245389320L) + kind + StringDecoder.decode(-31991835323912L)))
				continue;
			try {
				// The name's leading part, up to the first '-', is read as the millisecond
				// timestamp. A name with no '-' makes substring throw, and the catch below skips
				// it.
				long ts = Long.parseLong(name.substring(0, name.indexOf('-')));
				// For example, an existing report at 100000 and a new timestamp of 115000 differ
				// by 15000 ms, which is under 20000, so the result is true.
				if (Math.abs(ts - timestamp) < MIN_DUPLICATE_WINDOW_MS)
					return true;
			} catch (RuntimeException ignored) {
				// skip unparseable file names
			}
		}
		return false;
	}

	// Copies matching lines of an external log file into the own log, then deletes the external file.
	public static void importExternalLog(Context context) {
		File dataDirectory = context.getExternalFilesDir(null);
		if (dataDirectory == null)
			return;
		// This method takes no lock itself. When called from processPendingExits it already runs
		// under lock.
		File sourceFile = new File(new File(dataDirectory, StringDecoder.decode(-30179359125000L)), StringDecoder.decode(-30213718863368L));
		if (!sourceFile.isFile())
			return;
		try {
			// Read the bounded file content once, then close the handle
			String text;
			try (FileInputStream fin = new FileInputStream(sourceFile)) {
				// Only the first 64 KB is read, so lines past that point are lost when the file is
				// deleted below.
				text = new String(readBytes(fin, LOGCAT_BUFFER_LIMIT_BYTES), StandardCharsets.UTF_8);
			}
			// Extract the matching entries and format them for the own log
			var sb = new StringBuilder();
			for (String line : text.split(StringDecoder.decode(-30260963503624L))) {
				if (!line.startsWith(StringDecoder.decode(-30269553438216L)))
					continue;
				int space = line.indexOf(' ');
				if (space < 0)
					continue;
				// Timestamp in seconds, from index 7 up to the first space
				long ts = System.currentTimeMillis();
				try {
					// Seconds are converted to milliseconds, for example 1700000000 becomes
					// 1700000000000. If parsing fails, the current time from the line above is
					// kept.
					ts = Long.parseLong(line.substring(7, space)) * 1000L;
				} catch (NumberFormatException ignored) {}
				sb.append(formatTime(ts)).append(StringDecoder.decode(-30303913176584L)).append(sanitize(line.substring(space + 1))).append('\n');
			}
			if (sb.length() > 0) {
				File logFile = new File(getLogDir(context), StringDecoder.decode(-30351157816840L));
				// Trimming happens before the append, as in writeLogEntry.
				trimFile(logFile);
				try (FileOutputStream fout = new FileOutputStream(logFile, true)) {
					fout.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (IOException ignored) {}
		//noinspection ResultOfMethodCallIgnored
		sourceFile.delete();
	}


	// Turns buffered process exit files into reports and removes each source file after parsing.
	public static int saveExitReports(Context context) {
		File dataDirectory = context.getExternalFilesDir(null);
		if (dataDirectory == null)
			return 0;
		File anrDirectory = new File(dataDirectory, StringDecoder.decode(-30402697424392L));
		File[] exitFiles = anrDirectory.listFiles(new NameFilter(1));
		if (exitFiles == null)
			return 0;
		int imported = 0;
		for (File exitFile : exitFiles) {
			try {
				// readBytes closes the FileInputStream, so no separate try-with-resources is
				// needed here.
				String data = new String(readBytes(new FileInputStream(exitFile), 256 * 1024), StandardCharsets.UTF_8);
				var sb = new StringBuilder(4096);
				sb.append(StringDecoder.decode(-30437057162760L));
				// File modification time is the fallback timestamp when the file carries no
				// parseable time key.
				long timestamp = exitFile.lastModified();
				String origin = StringDecoder.decode(-30647510560264L), pkg = StringDecoder.decode(-30656100494856L),
						reason = StringDecoder.decode(-30664690429448L), description = StringDecoder.decode(-30673280364040L);
				var trace = new StringBuilder();
				var other = new StringBuilder();
				var signals = new StringBuilder();
				int threadIndex = 0;
				String[] lines = data.split(StringDecoder.decode(-30681870298632L));
				for (String line : lines) {
					int equals = line.indexOf('=');
					// Lines with no '=' or with '=' first are skipped, so an empty key never
					// reaches the switch below.
					if (equals <= 0)
						continue;
					String key = line.substring(0, equals);
					String value = line.substring(equals + 1).trim();
					if (key.equals(StringDecoder.decode(-30690460233224L))) {
						try {
							// Like the external log, this value is in seconds and is scaled to
							// milliseconds.
							timestamp = Long.parseLong(value) * 1000L;
						} catch (NumberFormatException ignored) {}
					} else if (key.equals(StringDecoder.decode(-30720525004296L))) {
						origin = value;
					} else if (key.equals(StringDecoder.decode(-30746294808072L))) {
						pkg = value;
					} else if (key.equals(StringDecoder.decode(-30776359579144L))) {
						reason = value;
					} else if (key.equals(StringDecoder.decode(-30802129382920L))) {
						description = value;
					} else if (key.equals(StringDecoder.decode(-30853668990472L))) {
						// threadIndex numbers trace entries in the order they appear, starting at
						// 0.
						trace.append(String.format(Locale.ROOT, StringDecoder.decode(-30939568336392L), threadIndex++, value));
					} else if (key.equals(StringDecoder.decode(-30879438794248L))) {
						signals.append(StringDecoder.decode(-30995402911240L)).append(value).append('\n');
					} else if (!key.equals(StringDecoder.decode(-30900913630728L)) && !key.equals(StringDecoder.decode(-30922388467208L))) {
						// these two keys are recognised but not reported
						other.append(key).append('=').append(value).append(StringDecoder.decode(-31008287813128L));
					}
				}
				sb.append(StringDecoder.decode(-31021172715016L)).append(formatTime(timestamp)).append('\n');
				sb.append(StringDecoder.decode(-31051237486088L)).append(origin)
						.append(StringDecoder.decode(-31085597224456L)).append(FontProviderBase.describeProcess(origin))
						.append(StringDecoder.decode(-31098482126344L)).append(pkg)
						.append(StringDecoder.decode(-31145726766600L)).append(reason).append('\n');
				sb.append(StringDecoder.decode(-31201561341448L)).append(sanitize(description)).append('\n');
				// An extra note is added when the raw data lacks a given marker. The check is on
				// the whole text, not on the parsed keys.
				if (!data.contains(StringDecoder.decode(-31231626112520L))) {
					sb.append(StringDecoder.decode(-31257395916296L));
				}
				sb.append(StringDecoder.decode(-31390539902472L));
				if (trace.length() > 0)
					sb.append(trace);
				else
					sb.append(StringDecoder.decode(-31420604673544L));
				if (signals.length() > 0)
					sb.append(StringDecoder.decode(-31467849313800L)).append(signals);
				if (other.length() > 0)
					sb.append(StringDecoder.decode(-31656827874824L)).append(other).append('\n');
				// No dedup check is made here, unlike crash exits in recordExitInfo. Each parsed
				// file always produces a report.
				writeReportFile(timestamp, context, StringDecoder.decode(-31708367482376L), sb.toString());
				// The count is of files turned into reports, and processPendingExits adds it to
				// its crash count.
				imported++;
			} catch (IOException e) {
				// Record the failure in the log
				writeLogEntry(StringDecoder.decode(-31738432253448L), StringDecoder.decode(-31777086959112L), e);
			} finally {
				// The source file is removed in every case
				//noinspection ResultOfMethodCallIgnored
				exitFile.delete();
			}
		}
		return imported;
	}

	// Reads a stream fully (bounded) and closes it.
	public static byte[] readBytes(InputStream in, int limit) throws IOException {
		// try (in) closes the caller's stream too. The initial buffer is no larger than 64 KB,
		// however high the limit is.
		try (in; ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(limit, 64 * 1024))) {
			byte[] chunk = new byte[16 * 1024];
			while (buffer.size() < limit) {
				// Reads never go past the limit. With limit 20000, the first read takes up to
				// 16384 bytes and the second up to 3616.
				int n = in.read(chunk, 0, Math.min(chunk.length, limit - buffer.size()));
				// A read of 0 or -1 ends the loop, so a short stream returns fewer than limit
				// bytes.
				if (n <= 0)
					break;
				buffer.write(chunk, 0, n);
			}
			return buffer.toByteArray();
		}
	}

	// Reads the trace attached to a process exit record (API 30+), best-effort.
	public static String readExitTrace(ApplicationExitInfo info, boolean native_) {
		try {
			try (InputStream in = info.getTraceInputStream()) {
				// A missing trace gives a fixed placeholder instead of an empty string.
				if (in == null)
					return StringDecoder.decode(-29900186250760L);
				byte[] bytes = readBytes(in, STDERR_TRACE_LIMIT_BYTES);
				return native_ ? FontProviderBase.formatTraceBytes(bytes) : FontProviderBase.formatTraceText(new String(bytes, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Any failure, including in the formatters, becomes a short text naming the exception
			// class, so a bad trace never stops the report.
			return StringDecoder.decode(-30037625204232L) + e.getClass().getSimpleName() + StringDecoder.decode(-30166474223112L);
		}
	}

	// Applies two regex replacements, trims, and caps the text at 600 characters.
	public static String sanitize(String text) {
		if (text == null)
			return StringDecoder.decode(-35990449876488L);
		String s = text
				.replaceAll(StringDecoder.decode(-35994744843784L), StringDecoder.decode(-36037694516744L))
				.replaceAll(StringDecoder.decode(-36046284451336L), StringDecoder.decode(-36089234124296L))
				.trim();
		// Text over 600 characters is cut and a suffix added. A 700-character message keeps its
		// first 600.
		if (s.length() > 600)
			s = s.substring(0, 600) + StringDecoder.decode(-36093529091592L);
		return s;
	}

	// Once a log file exceeds 128 KB, keeps only its last 64 KB, starting after the first line break.
	public static void trimFile(File log) throws IOException {
		// Files up to exactly 128 KB are left alone. Above that, the last 64 KB is kept.
		if (log.length() <= 128L * 1024)
			return;
		byte[] tail = new byte[64 * 1024];
		try (RandomAccessFile raf = new RandomAccessFile(log, StringDecoder.decode(-35887370661384L))) {
			// The file is larger than 128 KB here, so this seek offset is always positive.
			raf.seek(log.length() - tail.length);
			raf.readFully(tail);
		}
		int cut = 0;
		// Skips the possibly partial first line of the tail. If the tail has no line break, cut
		// reaches the end and the file is left empty.
		while (cut < tail.length && tail[cut] != '\n')
			cut++;
		try (FileOutputStream fout = new FileOutputStream(log, false)) {
			if (cut + 1 < tail.length)
				fout.write(tail, cut + 1, tail.length - cut - 1);
		}
	}

	// Writes a report file for one exit record; returns true if the exit counts as a crash.
	public static boolean recordExitInfo(Context context, ApplicationExitInfo info) {
		long timestamp = info.getTimestamp();
		int reason = info.getReason();
		String label;
		boolean isError;
		// Each handled reason sets a label and whether it counts as a crash. Only crash, native
		// crash, ANR and initialization failure count.
		switch (reason) {
			case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> {
				label = StringDecoder.decode(-28856509197832L);
				isError = false;
			}
			case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> {
				label = StringDecoder.decode(-29200106581512L);
				isError = false;
			}
			case ApplicationExitInfo.REASON_SIGNALED -> {
				label = StringDecoder.decode(-29071257562632L) + info.getStatus();
				isError = false;
			}
			case ApplicationExitInfo.REASON_LOW_MEMORY -> {
				label = StringDecoder.decode(-28676120571400L);
				isError = false;
			}
			case ApplicationExitInfo.REASON_CRASH -> {
				// A Java crash already recorded within 20 seconds, such as one written by
				// writeCrashReport, makes this record skipped with no file written.
				if (hasRecentReport(context, timestamp, StringDecoder.decode(-28023285542408L)))
					return false;
				label = StringDecoder.decode(-28044760378888L);
				isError = true;
			}
			case ApplicationExitInfo.REASON_CRASH_NATIVE -> {
				if (hasRecentReport(context, timestamp, StringDecoder.decode(-28207969136136L)))
					return false;
				label = StringDecoder.decode(-28238033907208L);
				isError = true;
			}
			case ApplicationExitInfo.REASON_ANR -> {
				label = StringDecoder.decode(-28444192337416L);
				isError = true;
			}
			case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> {
				label = StringDecoder.decode(-28577336323592L);
				isError = true;
			}
			// Reasons not listed write nothing and do not count.
			default -> {
				return false;
			}
		}
		var sb = new StringBuilder(2048);
		sb.append(label).append('\n');
		sb.append(StringDecoder.decode(-29436329782792L)).append(formatTime(timestamp)).append('\n');
		if (info.getDescription() != null)
			sb.append(StringDecoder.decode(-29466394553864L)).append(sanitize(info.getDescription())).append('\n');
		sb.append(StringDecoder.decode(-29509344226824L)).append(info.getStatus());
		sb.append(StringDecoder.decode(-29547998932488L)).append(info.getImportance());
		// PSS and RSS are divided by 1024 and shown only when at least one is positive.
		if (info.getPss() > 0 || info.getRss() > 0)
			sb.append(StringDecoder.decode(-29616718409224L)).append(info.getPss() / 1024).append(StringDecoder.decode(-29668258016776L)).append(info.getRss() / 1024).append(StringDecoder.decode(-29719797624328L));
		sb.append('\n');
		// Native crash traces are read only on API 31 and above. ANR traces are read on any
		// version that reaches this method.
		if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			sb.append(readExitTrace(info, true));
		} else if (reason == ApplicationExitInfo.REASON_ANR) {
			sb.append(readExitTrace(info, false));
		}
		// Exits other than low memory, crash, native crash and ANR share one default kind.
		String kind = switch (reason) {
			case ApplicationExitInfo.REASON_LOW_MEMORY -> StringDecoder.decode(-29831466774024L);
			case ApplicationExitInfo.REASON_CRASH -> StringDecoder.decode(-29762747297288L);
			case ApplicationExitInfo.REASON_CRASH_NATIVE -> StringDecoder.decode(-29784222133768L);
			case ApplicationExitInfo.REASON_ANR -> StringDecoder.decode(-29814286904840L);
			default -> StringDecoder.decode(-29865826512392L);
		};
		writeReportFile(timestamp, context, kind, sb.toString());
		return isError;
	}

	// Imports pending exit files and external log lines, records new system exit records,
	// and prunes old reports; returns the number of crashes found.
	public static int processPendingExits(Context context) {
		// The application context is used so that no shorter-lived context is passed on to the
		// methods below.
		Context ctx = context.getApplicationContext();
		int count;
		synchronized (lock) {
			SharedPreferences prefs = ctx.getSharedPreferences(StringDecoder.decode(-27516479401480L), Context.MODE_PRIVATE);
			count = saveExitReports(ctx);
			importExternalLog(ctx);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// 0 on first run means every exit record still held by the system is handled once.
				long previous = prefs.getLong(StringDecoder.decode(-27585198878216L), 0);
				long latest = previous;
				try {
					ActivityManager am = (ActivityManager) ctx.getSystemService(StringDecoder.decode(-27671098224136L));
					List<ApplicationExitInfo> exits = ExitInfoLister.listExitReasons(am, ctx.getPackageName());
					// Walk from the end of the list; only records newer than the stored timestamp are handled.
					for (int i = exits.size() - 1; i >= 0; i--) {
						ApplicationExitInfo info = exits.get(i);
						if (info.getTimestamp() > previous) {
							latest = Math.max(latest, info.getTimestamp());
							// latest moves forward even when recordExitInfo skips a record, so
							// skipped records are not revisited.
							if (recordExitInfo(ctx, info))
								count++;
						}
					}
				} catch (Exception e) {
					writeLogEntry(StringDecoder.decode(-27709752929800L), StringDecoder.decode(-27748407635464L), e);
				}
				// The timestamp is stored even after an exception, so records handled before the
				// failure are not recorded twice.
				prefs.edit().putLong(StringDecoder.decode(-27937386196488L), latest).apply();
			}
			// Keep only the first 12 reports of the sorted list.
			ArrayList<File> logs = listLogFiles(ctx);
			// Only the first 12 files in FileAgeComparator order survive. The delete result is
			// ignored.
			for (int i = 12; i < logs.size(); i++)
				logs.get(i).delete();
		}
		return count;
	}

	// Returns up to the latest 150 lines of a plain-text log file for display (newest first).
	public static ArrayList<String> readRecentLines(File file) {
		var lines = new ArrayList<String>();
		if (!file.isFile())
			return lines;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
				if (lines.size() > 300) // keep memory bounded, trim incrementally
					lines.subList(0, lines.size() - 150).clear();
			}
		} catch (IOException ignored) {}
		// Reverse and take only the latest 150
		ArrayList<String> recent = new ArrayList<>();
		// Walking backward gives newest-first order and stops at 150 lines.
		for (int i = lines.size() - 1; i >= 0 && recent.size() < 150; i--)
			recent.add(lines.get(i));
		return recent;
	}
}
