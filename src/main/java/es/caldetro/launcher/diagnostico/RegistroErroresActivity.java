/*
 * Builds a plain-text diagnostic report and shows it in a TextView, with buttons for related
 * actions. onCreate sets the theme and layout, binds four buttons to ErrorLogClickListener with
 * indices 0 to 3, and queues an ErrorLogClearTask on a single-thread executor. buildReport gathers
 * device, memory, storage, display, app and preference details, then the crash log files and
 * recent log lines while holding CrashLogger.lock. It passes the finished text to runOnUiThread
 * through a DispatchTask, so it can run off the main thread. onDestroy shuts the executor down so
 * that its work does not outlive the activity.
 */
package es.caldetro.launcher.diagnostico;

import app.strings.StringDecoder;

import app.backup.BackupUtils;
import app.crash.CrashLogger;
import app.crash.ErrorLogClearTask;
import app.crash.ErrorLogClickListener;
import app.dispatch.DispatchTask;

import androidx.appcompat.app.AppCompatActivity;
import base.ThemeHelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegistroErroresActivity extends AppCompatActivity {

    /**
     * A single thread means submitted tasks run one at a time, in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TextView logText;
    public String label = StringDecoder.decode(-36359817063944L);

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, RegistroErroresActivity.class);
        if (!(ctx instanceof Activity)) {
            // 268435456 is FLAG_ACTIVITY_NEW_TASK. It is required when starting an activity from a
            // non-Activity context such as the application or a service, where startActivity would
            // otherwise throw.
            intent.addFlags(268435456);
        }

        ctx.startActivity(intent);
    }

    public final void buildReport() {
        CrashLogger.processPendingExits(this);
        Context ctx = getApplicationContext();
        // The initial capacity of 32768 chars is only a hint, and the builder grows as needed; a
        // single log file can add up to 131072 bytes.
        StringBuilder sb = new StringBuilder(32768);
        sb.append(StringDecoder.decode(-32047669898760L));
        sb.append(StringDecoder.decode(-32215173623304L));
        sb.append(CrashLogger.formatTime(System.currentTimeMillis()));
        sb.append(StringDecoder.decode(-32253828328968L));
        sb.append(StringDecoder.decode(-32266713230856L));
        // Device details are collected in a separate builder and appended to the report once,
        // after every probe has run.
        StringBuilder deviceInfo = new StringBuilder(1024);
        deviceInfo.append(StringDecoder.decode(-33297505381896L));
        String fabricante = Build.MANUFACTURER;
        // Manufacturer with its first letter in upper case
        String manufacturerText;
        if (fabricante != null && !fabricante.isEmpty()) {
            // Only the first character is upper-cased, so "samsung" becomes "Samsung"; a null or
            // empty value falls back to a fixed default string.
            manufacturerText = Character.toUpperCase(fabricante.charAt(0)) + fabricante.substring(1);
        } else {
            manufacturerText = StringDecoder.decode(-36136478764552L);
        }

        deviceInfo.append(manufacturerText).append(' ').append(Build.MODEL).append(StringDecoder.decode(-33344750022152L)).append(Build.DEVICE).append(StringDecoder.decode(-33357634924040L)).append(Build.BRAND).append(StringDecoder.decode(-33396289629704L));
        deviceInfo.append(StringDecoder.decode(-33409174531592L)).append(Build.VERSION.RELEASE).append(StringDecoder.decode(-33452124204552L));
        int sdkInt = Build.VERSION.SDK_INT;
        deviceInfo.append(sdkInt).append(')');
        String securityPatch = Build.VERSION.SECURITY_PATCH;
        if (securityPatch != null) {
            deviceInfo.append(StringDecoder.decode(-33482188975624L)).append(securityPatch);
        }

        deviceInfo.append('\n');
        deviceInfo.append(StringDecoder.decode(-33580973223432L)).append(Build.DISPLAY).append('\n');
        deviceInfo.append(StringDecoder.decode(-33641102765576L));
        // The SoC fields exist only from API 31, so the guard keeps older devices from reading
        // fields they lack; on those devices only the hardware name follows.
        if (sdkInt >= 31) {
            deviceInfo.append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
            deviceInfo.append(StringDecoder.decode(-33696937340424L));
        }

        int cpuCores = Runtime.getRuntime().availableProcessors();
        deviceInfo.append(Build.HARDWARE).append(StringDecoder.decode(-33714117209608L)).append(cpuCores).append(StringDecoder.decode(-33731297078792L)).append(TextUtils.join(StringDecoder.decode(-33782836686344L), Build.SUPPORTED_ABIS)).append('\n');
        SharedPreferences prefs = ctx.getSharedPreferences(StringDecoder.decode(-33795721588232L), 0);
        deviceInfo.append(StringDecoder.decode(-33864441064968L));
        deviceInfo.append(prefs.getString(StringDecoder.decode(-33911685705224L), StringDecoder.decode(-33984700149256L)));
        String extraValue = prefs.getString(StringDecoder.decode(-34049124658696L), StringDecoder.decode(-34113549168136L));
        // The extra preference line appears only when a non-empty value is stored.
        if (!extraValue.isEmpty()) {
            deviceInfo.append(StringDecoder.decode(-34117844135432L)).append(extraValue);
        }

        deviceInfo.append(StringDecoder.decode(-34135024004616L));
        String stateName = BackupUtils.state != null ? BackupUtils.state.name() : StringDecoder.decode(-34190858579464L);
        deviceInfo.append(stateName).append('\n');

        // Each system probe has its own try block, so a failure only drops the rest of that
        // section. Here the labels follow getMemoryInfo, so if that call throws, nothing from this
        // block is written.
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(StringDecoder.decode(-34199448514056L));
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            deviceInfo.append(StringDecoder.decode(-34238103219720L));
            deviceInfo.append(CrashLogger.formatGigabytes(mi.totalMem));
            deviceInfo.append(StringDecoder.decode(-34281052892680L));
            deviceInfo.append(CrashLogger.formatGigabytes(mi.availMem));
            deviceInfo.append(StringDecoder.decode(-34332592500232L));
            deviceInfo.append(mi.lowMemory ? StringDecoder.decode(-34366952238600L) : StringDecoder.decode(-34435671715336L));
            deviceInfo.append(StringDecoder.decode(-34439966682632L));
            // getLargeMemoryClass reports the large-heap limit in megabytes.
            int largeHeap = am.getLargeMemoryClass();
            deviceInfo.append(largeHeap);
            deviceInfo.append(StringDecoder.decode(-34534455963144L));
        } catch (Exception ignored) {
        }

        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the free-space
            // line is then left out.
            File filesDir = ctx.getExternalFilesDir((String) null);
            if (filesDir != null) {
                deviceInfo.append(StringDecoder.decode(-34555930799624L));
                StatFs sf = new StatFs(filesDir.getAbsolutePath());
                String libre = CrashLogger.formatGigabytes(sf.getAvailableBytes());
                deviceInfo.append(libre).append('\n');
            }
        } catch (Exception ignored) {
        }

        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(StringDecoder.decode(-34624650276360L));
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics reports the full physical resolution, including areas taken by system
            // bars.
            display.getRealMetrics(dm);
            deviceInfo.append(StringDecoder.decode(-34654715047432L));
            int ancho = dm.widthPixels;
            deviceInfo.append(ancho);
            deviceInfo.append(StringDecoder.decode(-34701959687688L));
            int alto = dm.heightPixels;
            deviceInfo.append(alto);
            deviceInfo.append(StringDecoder.decode(-34719139556872L));
            int dpi = dm.densityDpi;
            deviceInfo.append(dpi);
            deviceInfo.append(StringDecoder.decode(-34732024458760L));
            // The refresh rate is a float rounded to the nearest whole number, for example 59.94
            // becomes 60.
            int hz = Math.round(display.getRefreshRate());
            deviceInfo.append(hz);
            deviceInfo.append(StringDecoder.decode(-34762089229832L));
        } catch (Exception ignored) {
        }

        try {
            deviceInfo.append(StringDecoder.decode(-34783564066312L));
            long pageSizeBytes = Os.sysconf(OsConstants._SC_PAGESIZE);
            // Integer division converts bytes to KiB, for example 4096 gives 4 and 16384 gives 16.
            long pageSizeKb = pageSizeBytes / 1024L;
            deviceInfo.append(pageSizeKb);
            deviceInfo.append(StringDecoder.decode(-34869463412232L));
        } catch (Exception ignored) {
        }

        deviceInfo.append(StringDecoder.decode(-34890938248712L));
        // The second argument is returned when the system property is not set.
        String property = System.getProperty(StringDecoder.decode(-34929592954376L), StringDecoder.decode(-34976837594632L));
        deviceInfo.append(property).append('\n');
        deviceInfo.append(StringDecoder.decode(-34985427529224L));
        Locale locale = Locale.getDefault();
        deviceInfo.append(locale.toLanguageTag()).append('\n');
        sb.append(deviceInfo.toString());
        sb.append('\n');
        sb.append(StringDecoder.decode(-32335432707592L));
        StringBuilder appInfo = new StringBuilder(512);
        appInfo.append(StringDecoder.decode(-35646852492808L)).append('\n');

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            appInfo.append(StringDecoder.decode(-35024082234888L));
            appInfo.append(CrashLogger.formatTime(pi.firstInstallTime));
            appInfo.append(StringDecoder.decode(-35075621842440L));
            appInfo.append(CrashLogger.formatTime(pi.lastUpdateTime)).append('\n');
        } catch (Exception ignored) {
        }

        SharedPreferences prefs2 = ctx.getSharedPreferences(StringDecoder.decode(-35148636286472L), 0);
        // Reading through getAll returns the stored object whatever its type, and appending it
        // uses its string form; absent keys print a fallback instead.
        Object firstEntry = prefs2.getAll().get(StringDecoder.decode(-35208765828616L));
        Object secondEntry = prefs2.getAll().get(StringDecoder.decode(-35264600403464L));
        appInfo.append(StringDecoder.decode(-35307550076424L));
        String storedText = prefs2.getString(StringDecoder.decode(-35389154455048L), StringDecoder.decode(-35436399095304L));
        appInfo.append(storedText);
        appInfo.append(StringDecoder.decode(-35444989029896L));
        appInfo.append(firstEntry != null ? firstEntry : StringDecoder.decode(-35509413539336L));
        appInfo.append(StringDecoder.decode(-35560953146888L));
        appInfo.append(secondEntry != null ? secondEntry : StringDecoder.decode(-35595312885256L)).append('\n');
        sb.append(appInfo.toString());
        sb.append('\n');
        // Listing and reading the log files happens inside one critical section with any other
        // code that synchronizes on CrashLogger.lock.
        synchronized (CrashLogger.lock) {
            sb.append(StringDecoder.decode(-32382677347848L));
            ArrayList logFiles = CrashLogger.listLogFiles(ctx);
            if (logFiles.isEmpty()) {
                sb.append(StringDecoder.decode(-32571655908872L));
            }

            // Each file first gets a header line. If reading it throws IOException, the header
            // stays and the file's content is skipped.
            for (File f : (ArrayList<File>) logFiles) {
                try {
                    sb.append(StringDecoder.decode(-32614605581832L));
                    sb.append('\n');
                    // Each file is read with a 131072-byte (128 KiB) limit passed to readBytes and
                    // decoded as UTF-8.
                    String content = new String(CrashLogger.readBytes(new FileInputStream(f), 131072), StandardCharsets.UTF_8);
                    sb.append(content);
                } catch (IOException ignored) {
                }
            }

            sb.append('\n').append(StringDecoder.decode(-32636080418312L));
            ArrayList lines = CrashLogger.readRecentLines(new File(CrashLogger.getLogDir(ctx), StringDecoder.decode(-32842238848520L)));
            if (lines.isEmpty()) {
                sb.append(StringDecoder.decode(-32893778456072L));
            }

            // Lines are appended in reverse order
            for (int i = lines.size() - 1; i >= 0; --i) {
                sb.append((String) lines.get(i)).append('\n');
            }
        }

        String report = sb.toString();
        // The report is handed to the main thread because views may only be updated there.
        runOnUiThread(new DispatchTask(this, 4, report));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeHelper.applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(2131492903);
        logText = (TextView) findViewById(2131296825);
        // Each button gets the same listener class, and the integer argument selects which action
        // it performs.
        findViewById(2131296826).setOnClickListener(new ErrorLogClickListener(this, 0));
        findViewById(2131296822).setOnClickListener(new ErrorLogClickListener(this, 1));
        findViewById(2131296823).setOnClickListener(new ErrorLogClickListener(this, 2));
        findViewById(2131296821).setOnClickListener(new ErrorLogClickListener(this, 3));
        ErrorLogClearTask task = new ErrorLogClearTask(this, 0);
        // The task is queued on the executor rather than run inline, so onCreate returns without
        // waiting for it.
        executor.execute(task);
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts a running task and discards queued ones before the activity is
        // destroyed.
        executor.shutdownNow();
        super.onDestroy();
    }

}
