package es.caldetro.game;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Descarga de modelos personalizados para el motor nativo.
 *
 * Cada descarga se escribe en un fichero temporal junto al destino y solo se publica (renombrándolo al destino) al
 * terminar, si sigue siendo la descarga vigente para ese destino. Una descarga nueva del mismo destino cancela la
 * anterior. El progreso y el resultado se notifican al motor nativo.
 */
@Keep
public final class CustomModelDownloader {

    private static final String TAG = "Montecielo-Artwork";

    /** User-Agent que se envía en las descargas. */
    private static final String SAMP_USER_AGENT = "SAMP/0.3";
    /** Tiempo máximo total de cada llamada. */
    private static final long CALL_TIMEOUT_SECONDS = 85L;

    /** Cliente compartido para las descargas. */
    private static final OkHttpClient HTTP;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(20L, TimeUnit.SECONDS);
        builder.callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.dispatcher(downloadDispatcher());
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        HTTP = builder.build();
    }

    /** Descarga en curso: token del motor nativo, destino, fichero temporal y llamada HTTP. */
    public static final class Transfer {
        final long token;
        final File target;
        final File staging;
        final Call call;

        public Transfer(long token, File target, File staging, Call call) {
            this.token = token; this.target = target; this.staging = staging; this.call = call;
        }
    }

    /** Protege ACTIVE_TRANSFERS y CLEANED_STAGING_DIRS. */
    private static final Object TRANSFER_LOCK = new Object();
    /** Descargas activas por ruta absoluta del destino. */
    private static final Map<String, Transfer> ACTIVE_TRANSFERS = new HashMap<>();

    private static final Set<String> CLEANED_STAGING_DIRS = new HashSet<>();

    private CustomModelDownloader() {}

    /**
     * Called from native code. A rejected argument or an unusable parent directory reports failure
     * through nativeOnComplete with the same token and starts no request. expectedBytes 0 skips
     * the exact-size check, and expectedBytes may never exceed maxBytes.
     */
    @Keep
    public static void enqueue(long token, String url, String absolutePath, long expectedBytes, long maxBytes) {
        SAMP.getInstance();

        if (!isSafeHttpUrl(url) || absolutePath == null || absolutePath.isEmpty()
                || expectedBytes < 0 || maxBytes <= 0 || expectedBytes > maxBytes) {
            nativeOnComplete(token, false);
            return;
        }

        File staging;
        File target = new File(absolutePath);
        File dir = target.getParentFile();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            nativeOnComplete(token, false);
            return;
        }

        Request request;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.header("User-Agent", SAMP_USER_AGENT);
            // Asks for an uncompressed body, so the byte counts checked against expectedBytes and
            // maxBytes are the bytes of the file itself.
            builder.header("Accept-Encoding", "identity");
            builder.method("GET", null);
            request = builder.build();
        } catch (IllegalArgumentException e) {
            nativeOnComplete(token, false);
            return;
        }
        Call call = HTTP.newCall(request);
        // The hex token keeps staging names of different downloads apart. Token 255 for /m/a.dff
        // gives /m/a.dff.token-ff.download. The stale-file cleanup matches on the .token- and
        // .download parts.
        staging = new File(absolutePath + ".token-" + Long.toHexString(token) + ".download");
        Transfer transfer = new Transfer(token, target, staging, call);
        // Registering, replacing the previous entry and the one-time cleanup share one lock. The
        // cleanup therefore sees this transfer as active and keeps its staging name.
        synchronized (TRANSFER_LOCK) {
            Transfer previous = ACTIVE_TRANSFERS.put(target.getAbsolutePath(), transfer);
            // The older transfer for the same target is cancelled and is no longer the map entry, so
            // its own publish and finish leave the new entry alone.
            if (previous != null && previous != transfer) {
                previous.call.cancel();
            }
            cleanupStaleStagingFilesOnceLocked(dir);
        }
        // If a leftover staging file with this name cannot be removed, the transfer ends as failed
        // before any request is made.
        if (staging.exists() && !staging.delete()) {
            finishTransfer(transfer, false);
            return;
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                finishTransfer(transfer, false);
            }

            @Override
            public void onResponse(Call c, Response response) {
                boolean ok = false;
                try (Response r = response) {
                    // Se valida la URL final, después de las redirecciones.
                    if (!response.isSuccessful() || !isSafeHttpUrl(response.request().url().toString())) {
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        return;
                    }
                    long remoteSize = body.contentLength();
                    // A declared size above maxBytes is refused before reading. A negative
                    // remoteSize, or expectedBytes 0, skips the exact-size check; the loop below
                    // still enforces the limits.
                    if (remoteSize > maxBytes || (expectedBytes > 0 && remoteSize >= 0 && remoteSize != expectedBytes)) {
                        return;
                    }

                    byte[] buffer = new byte[65536];
                    long written = 0;
                    try (InputStream in = body.source().inputStream();
                         FileOutputStream out = new FileOutputStream(staging, false)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Once the call is cancelled, the loop stops with ok still false, so nothing is
                            // published.
                            if (c.isCanceled()) return;
                            written += n;
                            // The limit is checked before writing, so the staging file never holds
                            // more than maxBytes.
                            if (written > maxBytes) {
                                return;
                            }
                            out.write(buffer, 0, n);
                            nativeOnProgress(token, written);
                        }
                        out.flush();
                        // The bytes are synced to the device before the rename that publishes
                        // them.
                        out.getFD().sync();
                    }

                    // An empty body never succeeds. With expectedBytes 0, any size from 1 to
                    // maxBytes is accepted.
                    ok = (expectedBytes == 0 || written == expectedBytes) && written > 0 && written <= maxBytes;
                } catch (IOException | RuntimeException e) {
                    // Un fallo, también al cerrar la respuesta, invalida la descarga.
                    ok = false;
                } finally {
                    // Publishing runs only when ok is true. finishTransfer runs on every path and
                    // deletes the staging file if no rename took place.
                    ok = ok && publishIfCurrent(transfer);
                    finishTransfer(transfer, ok);
                }
            }
        });
    }

    /**
     * Cancels whichever active transfer carries this token; an unknown token does nothing.
     * The cancel happens after the lock is released.
     */
    @Keep
    public static void cancel(long token) {
        Call call = null;
        synchronized (TRANSFER_LOCK) {
            for (Transfer transfer : ACTIVE_TRANSFERS.values()) {
                if (transfer.token == token) { call = transfer.call; break; }
            }
        }
        if (call != null) call.cancel();
    }

    /**
     * Removes the map entry only while it still belongs to this transfer, so a newer download of
     * the same target stays registered. It then removes the staging file and reports the result.
     */
    private static void finishTransfer(Transfer transfer, boolean ok) {
        synchronized (TRANSFER_LOCK) {
            if (ACTIVE_TRANSFERS.get(transfer.target.getAbsolutePath()) == transfer) {
                ACTIVE_TRANSFERS.remove(transfer.target.getAbsolutePath());
            }
        }
        if (transfer.staging.exists()) {
            transfer.staging.delete();
        }
        nativeOnComplete(transfer.token, ok);
    }

    private static Dispatcher downloadDispatcher() {
        Dispatcher dispatcher = new Dispatcher();
        // Hasta 16 peticiones a la vez, 8 por host.
        dispatcher.setMaxRequests(16);
        dispatcher.setMaxRequestsPerHost(8);
        return dispatcher;
    }

    /**
     * Acepta solo HTTPS hacia el dominio del servidor (o sus subdominios) o HTTP hacia la máquina local, sin user-info y
     * con un máximo de 1024 caracteres.
     */
    private static boolean isSafeHttpUrl(String url) {
        if (url == null || url.isEmpty() || url.length() > 1024) return false;
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // URLs with user-info are refused.
            if (host == null || host.isEmpty() || uri.getUserInfo() != null) return false;
            if ("https".equalsIgnoreCase(scheme)) {
                    // The host is compared in Locale.US lower case. The leading dot in the suffix
                    // rejects hosts that only end in the same letters, such as
                    // otherservidor-juego.example.
                    return "servidor-juego.example".equals(host.toLowerCase(Locale.US))
                        || host.toLowerCase(Locale.US).endsWith(".servidor-juego.example");
            }
            return "http".equalsIgnoreCase(scheme)
                    && ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Borra, una sola vez por directorio, los temporales de descargas que ya no están activas. */
    private static void cleanupStaleStagingFilesOnceLocked(File dir) {
        // Runs only for the first download into each directory for the life of this class. Stale
        // files that appear later in that directory are not swept.
        if (!CLEANED_STAGING_DIRS.add(dir.getAbsolutePath())) return;
        java.util.HashSet<String> active = new java.util.HashSet<>();
        for (Transfer entry : ACTIVE_TRANSFERS.values()) {
            if (entry != null) active.add(entry.staging.getAbsolutePath());
        }
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Staging files of transfers still in the map are kept. Any other file containing
            // .token- and ending in .download is deleted.
            if (file != null && file.isFile() && !active.contains(file.getAbsolutePath())) {
                String name = file.getName();
                if (name.contains(".token-") && name.endsWith(".download")) {
                    file.delete();
                }
            }
        }
    }

    /** Mueve el temporal al destino si la descarga sigue siendo la vigente y no se ha cancelado. */
    private static boolean publishIfCurrent(Transfer t) {
        synchronized (TRANSFER_LOCK) {
            // The current-entry and cancel check, the target delete and the rename all happen under the
            // lock, so a newer enqueue for the same target cannot come in between.
            if (ACTIVE_TRANSFERS.get(t.target.getAbsolutePath()) != t || t.call.isCanceled()) {
                return false;
            }
            // If an existing target cannot be deleted, publishing fails; finishTransfer later
            // removes the staging file.
            if (t.target.exists() && !t.target.delete()) {
                return false;
            }
            if (!t.staging.renameTo(t.target)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the HTTP status code of the POST. It returns 0 for rejected input, a failed JPEG encoding or
     * any Throwable.
     */
    @Keep
    public static int subirFoto(String endpoint, byte[] rgbaData, int ancho, int alto, int quality) {
        // Only this exact endpoint is accepted, with t as 32 lower-case hex characters. The buffer
        // must match the size exactly: 640 by 480 needs 1,228,800 bytes. The maximum, 4096 by 4096
        // by 4, is 67,108,864 and still fits an int.
        if (endpoint == null || !endpoint.matches("^https://cuentas\\.servidor-juego\\.example/api/fotos/subir\\?t=[0-9a-f]{32}$")
                || rgbaData == null || ancho <= 0 || alto <= 0 || ancho > 4096 || alto > 4096
                || rgbaData.length != ancho * alto * 4) {
            return 0;
        }
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(rgbaData);
            // ARGB_8888 pixels are stored in memory as R, G, B, A bytes, so the RGBA data is
            // copied as it is.
            bitmap.copyPixelsFromBuffer(buffer);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream(262_144);
            // Quality is clamped to 50..95, so 30 becomes 50 and 100 becomes 95.
            int normalizedQuality = Math.max(50, Math.min(95, quality));
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, normalizedQuality, jpeg)) {
                return 0;
            }

            Request.Builder builder = new Request.Builder();
            builder.url(endpoint);
            byte[] bytes = jpeg.toByteArray();
            MediaType mediaType = MediaType.get("image/jpeg");
            builder.method("POST", RequestBody.create(bytes, mediaType));
            Request request = builder.build();
            OkHttpClient.Builder uploadBuilder = HTTP.newBuilder();
            // The upload client copies the settings of HTTP except redirects, which are not
            // followed only here.
            uploadBuilder.followRedirects(false);
            uploadBuilder.followSslRedirects(false);
            OkHttpClient uploadClient = uploadBuilder.build();
            try (Response response = uploadClient.newCall(request).execute()) {
                return response.code();
            }
        } catch (Throwable t) {
            return 0;
        } finally {
            // The bitmap is recycled on every path, including the early return after a failed
            // compress.
            if (bitmap != null) bitmap.recycle();
        }
    }

    @Keep private static native void nativeOnProgress(long token, long received);
    @Keep private static native void nativeOnComplete(long token, boolean ok);
}
