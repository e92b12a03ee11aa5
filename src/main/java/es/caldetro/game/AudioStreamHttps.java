/*
 * Streams audio over HTTPS into a file descriptor handed in as a raw int. `start` takes ownership
 * of the descriptor, checks the URL and queues an asynchronous GET. When the response arrives, it
 * must be a success with a final HTTPS URL. A playlist response is then resolved to its first
 * entry, which is fetched once more with playlist following turned off; any other response body is
 * copied into the descriptor. Failure paths close the descriptor instead of throwing.
 */
package es.caldetro.game;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Descarga streams de audio por HTTPS y los escribe en un descriptor de fichero.
 * Si la respuesta es una lista .m3u/.pls, sigue su primera entrada HTTPS.
 *
 * <p>Cliente compartido como campo {@code static final}.
 */
@Keep
public final class AudioStreamHttps {
	private static final String TAG = "VidaRol-Audio";
	private static final int MAX_PLAYLIST_BYTES = 64 * 1024;
	private static final OkHttpClient HTTP;

	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(10L, TimeUnit.SECONDS);
		builder.readTimeout(20L, TimeUnit.SECONDS);
		builder.writeTimeout(10L, TimeUnit.SECONDS);
		builder.followRedirects(true);
		// Redirects may not switch between HTTP and HTTPS, and `onResponse` still rechecks the
		// final URL after any redirects.
		builder.followSslRedirects(false);
		HTTP = builder.build();
	}

	private AudioStreamHttps() {
	}

	private static void closeQuietly(ParcelFileDescriptor fd) {
		try {
			fd.close();
		} catch (IOException ignored) {
		}
	}

	private static void copy(InputStream in, ParcelFileDescriptor write) {
		byte[] buf = new byte[32768];
		// The stream takes ownership of `write` and closes it when the try block exits, even after
		// a read or write error, so a dropped connection just ends the output.
		try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(write)) {
			int r;
			while ((r = in.read(buf)) != -1) {
				out.write(buf, 0, r);
			}
		} catch (IOException ignored) {
		}
	}

	private static void fetch(String url, ParcelFileDescriptor write, boolean followPlaylist) {
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.header("User-Agent", "SA-MP/0.3");
		builder.header("Accept-Encoding", "identity");
		builder.method("GET", null);
		Request req = builder.build();
		// `enqueue` returns at once and the callbacks run on OkHttp threads. From here on the
		// callback owns `write` and must close it or pass it on.
		HTTP.newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				closeQuietly(write);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try (Response rsp = response) {
					ResponseBody body = rsp.body();
					String finalUrl = rsp.request().url().toString();
					if (!rsp.isSuccessful() || body == null || !isHttps(finalUrl)) {
						closeQuietly(write);
						return;
					}
					if (followPlaylist
							&& isPlaylist(finalUrl, rsp.header("Content-Type"))) {
						String entry = firstPlaylistEntry(body);
						if (entry != null && isHttps(entry)) {
							// Ownership of `write` passes to a second request that does not follow
							// playlists, so only one level of playlist is resolved.
							fetchToDescriptor(entry, write);
						} else {
							closeQuietly(write);
						}
						return;
					}
					// Copying blocks this callback thread for as long as the stream lasts.
					copyStreamToDescriptor(body.source().inputStream(), write);
				} catch (IOException | RuntimeException e) {
					closeQuietly(write);
				}
			}
		});
	}

	public static void fetchToDescriptor(String url, ParcelFileDescriptor write) {
		fetch(url, write, false);
	}

	public static void copyStreamToDescriptor(InputStream in, ParcelFileDescriptor write) {
		copy(in, write);
	}

	public static void closeDescriptor(ParcelFileDescriptor fd) {
		closeQuietly(fd);
	}

	public static boolean isHttpsUrl(String url) {
		return isHttps(url);
	}

	public static boolean isPlaylistUrl(String url, String contentType) {
		return isPlaylist(url, contentType);
	}

	@Keep
	public static boolean start(String url, int fd) {
		ParcelFileDescriptor write;
		try {
			// Once adopted, the raw fd is closed through `write`, so after a false return from the
			// code below the caller must not close it again.
			write = ParcelFileDescriptor.adoptFd(fd);
		} catch (RuntimeException e) {
			return false;
		}
		if (!isHttps(url)) {
			closeQuietly(write);
			return false;
		}
		try {
			fetch(url, write, true);
			return true;
		} catch (IllegalArgumentException ignored) {
			closeQuietly(write);
			return false;
		}
	}

	private static boolean isHttps(String url) {
		// Null, empty and over-1024-character URLs are rejected, as are URLs with user info.
		if (url == null || url.isEmpty() || url.length() > 1024) {
			return false;
		}
		try {
			URI uri = URI.create(url);
			return "https".equalsIgnoreCase(uri.getScheme())
					&& uri.getHost() != null
					&& !uri.getHost().isEmpty()
					&& uri.getUserInfo() == null;
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	private static boolean isPlaylist(String url, String contentType) {
		String lower = url.toLowerCase(Locale.US);
		int q = lower.indexOf('?');
		String path = q >= 0 ? lower.substring(0, q) : lower;
		if (path.endsWith(".m3u") || path.endsWith(".pls")) {
			return true;
		}
		if (contentType == null) {
			return false;
		}
		contentType = contentType.toLowerCase(Locale.US);
		return contentType.startsWith("audio/x-mpegurl")
				|| contentType.startsWith("audio/mpegurl")
				|| contentType.startsWith("audio/x-scpls")
				|| contentType.startsWith("application/pls");
	}

	public static String getFirstPlaylistEntry(ResponseBody response) throws IOException {
		return firstPlaylistEntry(response);
	}

	private static String firstPlaylistEntry(ResponseBody response) throws IOException {
		// Only the first 64 KiB are read, and entries past that point are ignored.
		byte[] buf = new byte[MAX_PLAYLIST_BYTES];
		int len = 0;
		try (InputStream in = response.source().inputStream()) {
			int r;
			while (len < buf.length
					&& (r = in.read(buf, len, buf.length - len)) != -1) {
				len += r;
			}
		}
		String text = new String(buf, 0, len, StandardCharsets.UTF_8);
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.toLowerCase(Locale.US).startsWith("file") && eq > 0) {
				line = line.substring(eq + 1).trim();
			}
			if (line.startsWith("http://") || line.startsWith("https://")) {
				return line;
			}
		}
		return null;
	}
}
