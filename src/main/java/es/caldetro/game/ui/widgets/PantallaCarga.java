/*
 * Shows a downloaded banner image in place of a fallback view, caching the image and its source in
 * the app's files directory. aplicar starts a daemon thread that first shows a cached image if it
 * decodes, then fetches a small JSON response, takes an image address and version from it, checks
 * the address with permitido, and skips the download only when a cached image was shown and the
 * stored address and version pair matches. decodificar validates and downsamples bytes, escribir
 * stores them through a temporary file, and mostrar swaps the views on the UI thread.
 */
package es.caldetro.game.ui.widgets;

import app.strings.StringDecoder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class PantallaCarga {
    /**
     * Byte cap shared by the cached file read in leer and the image download in bajar.
     */
    private static final int MAX_IMAGEN = 5 * 1024 * 1024;
    /**
     * Cap on the JSON response body; a larger reply makes bajar return null and the refresh stops.
     */
    private static final int MAX_RESPUESTA = 4 * 1024;
    /**
     * Longest side, in pixels, that decodificar aims for before decoding in full.
     */
    private static final int MAX_LADO = 2048;
    private static final String API = StringDecoder.decode(-21804172897800L);
    private static final String DOMINIO = StringDecoder.decode(-22066165902856L);

    private PantallaCarga() {
    }

    /**
     * Returns at once; all file and network work runs on the background thread, and the views are
     * touched only through mostrar.
     */
    public static void aplicar(Activity activity, ImageView banner, View fondo) {
        File dir = new File(activity.getFilesDir(), StringDecoder.decode(-20979539176968L));
        File imagen = new File(dir, StringDecoder.decode(-21043963686408L));
        File urls = new File(dir, StringDecoder.decode(-21095503293960L));
        Thread hilo = new Thread(() -> {
            String urlGuardada = StringDecoder.decode(-21434805710344L);
            // A cached image that fails leer or decodificar counts as absent, so the stored pair
            // is not read and is never compared.
            Bitmap inicial = imagen.isFile() ? decodificar(leer(imagen, MAX_IMAGEN)) : null;
            if (inicial != null) {
                mostrar(activity, banner, fondo, inicial);
                // The stored pair is read only after the cached image was shown, and only up to
                // 2048 bytes.
                byte[] url = leer(urls, 2048);
                if (url != null){
                    urlGuardada = new String(url, StandardCharsets.UTF_8);
                }
            }

            try {
                byte[] respuesta = bajar(StringDecoder.decode(-21439100677640L), MAX_RESPUESTA, 5000);
                if (respuesta == null){
                    return;
                }

                // When the nested object is absent, both fields take fixed default strings;
                // malformed JSON throws and the outer catch ends the refresh silently.
                JSONObject datos = new JSONObject(new String(respuesta, StandardCharsets.UTF_8)).optJSONObject(StringDecoder.decode(-21701093682696L));
                String url = datos != null ? datos.optString(StringDecoder.decode(-21735453421064L), StringDecoder.decode(-21752633290248L)) : StringDecoder.decode(-21756928257544L);
                String version = datos != null ? datos.optString(StringDecoder.decode(-21761223224840L), StringDecoder.decode(-21786993028616L)) : StringDecoder.decode(-21791287995912L);
                // A rejected address also deletes the cached image and pair, so the next start
                // shows nothing from cache.
                if (!permitido(url)) {
                    imagen.delete();
                    urls.delete();
                    return;
                }

                // The stored key joins address and version, so a new version at the same address
                // still triggers a download.
                String guardada = url + StringDecoder.decode(-21795582963208L) + version;
                if (inicial != null && guardada.equals(urlGuardada)){
                    return;
                }

                byte[] bytes = bajar(url, MAX_IMAGEN, 15000);
                Bitmap nueva = decodificar(bytes);
                // Bytes that do not decode are never written, leaving the previous cache in place.
                if (nueva == null){
                    return;
                }

                // The pair is written only after the image itself was saved, so it never describes
                // an image that failed to save; the new image is shown even if caching fails.
                if ((dir.isDirectory() || dir.mkdirs()) && escribir(imagen, bytes)){
                    escribir(urls, guardada.getBytes(StandardCharsets.UTF_8));
                }
                mostrar(activity, banner, fondo, nueva);
            } catch (Exception ignored) {
            }
        }, StringDecoder.decode(-21147042901512L));
        // Daemon, so this thread does not keep the process alive.
        hilo.setDaemon(true);
        hilo.start();
    }

    /**
     * Accepts only a string of 1 to 500 characters that parses as a URL with one fixed protocol,
     * no explicit port and no user info, whose lowercased host equals one fixed name or ends with
     * a fixed suffix; any parse error yields false.
     */
    public static boolean permitido(String valor) {
        if (valor == null || valor.isEmpty() || valor.length() > 500){
            return false;
        }

        try {
            URL url = new URL(valor);
            if (!StringDecoder.decode(-21211467410952L).equals(url.getProtocol()) || url.getPort() != -1 || url.getUserInfo() != null){
                return false;
            }

            String host = url.getHost().toLowerCase(Locale.ROOT);
            return host.equals(StringDecoder.decode(-21237237214728L)) || host.endsWith(StringDecoder.decode(-21310251658760L));
        } catch (Exception erroneo) {
            return false;
        }
    }

    /**
     * Returns the body only for an HTTP 200 whose final URL still uses the fixed protocol, and
     * only if it is non-empty and within maximo bytes; every failure returns null and the
     * connection is always disconnected.
     */
    private static byte[] bajar(String valor, int maximo, int timeoutMs) {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(valor).openConnection();
            conexion.setConnectTimeout(timeoutMs);
            conexion.setReadTimeout(timeoutMs);
            conexion.setInstanceFollowRedirects(true);
            conexion.setUseCaches(false);
            // getURL after getResponseCode reflects where redirects ended, not the address that
            // was requested.
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK || !StringDecoder.decode(-21387561070088L).equals(conexion.getURL().getProtocol())){
                return null;
            }

            try (InputStream entrada = conexion.getInputStream()) {
                ByteArrayOutputStream salida = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int leidos;
                while((leidos = entrada.read(buffer)) > 0) {
                    // Stops as soon as the total would pass maximo, so an oversized body is never
                    // fully buffered. Example: with maximo 4096, holding 4000 bytes and reading
                    // 200 more returns null.
                    if(salida.size() + leidos > maximo){
                        return null;
                    }

                    salida.write(buffer, 0, leidos);
                }

                return salida.size() > 0 ? salida.toByteArray() : null;
            }
        } catch (Exception erroneo) {
            return null;
        } finally {
            if (conexion != null){
                conexion.disconnect();
            }
        }
    }

    private static Bitmap decodificar(byte[] bytes) {
        // Shorter input is rejected before the header checks index into it.
        if (bytes == null || bytes.length < 8) {
            return null;
        }

        // Solo se aceptan cabeceras JPEG o PNG
        boolean jpg = (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
        boolean png = (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (!jpg && !png){
            return null;
        }

        BitmapFactory.Options limites = new BitmapFactory.Options();
        limites.inJustDecodeBounds = true;
        // This bounds-only pass reads the dimensions without allocating pixels; images under
        // 320x160 or over 8192 on a side are refused, and unreadable data leaves a size below the
        // minimum.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, limites);
        if (limites.outWidth < 320 || limites.outHeight < 160 || limites.outWidth > 8192 || limites.outHeight > 8192){
            return null;
        }

        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inSampleSize = 1;
        int lado;
        // Doubles the sample size until the longer side fits MAX_LADO. Example: 5000 wide gives
        // 5000/2 = 2500, still over 2048, then 5000/4 = 1250, so inSampleSize ends at 4.
        while ((lado = Math.max(limites.outWidth, limites.outHeight)) / opciones.inSampleSize > MAX_LADO){
            opciones.inSampleSize *= 2;
        }

        // RGB_565 uses two bytes per pixel and drops alpha.
        opciones.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opciones);
        } catch (OutOfMemoryError erroneo) {
            return null;
        }
    }

    // Escribe en un temporal y luego lo renombra sobre el destino
    private static boolean escribir(File destino, byte[] bytes) {
        // A sibling temporary path, so a partial write never replaces the destination.
        File temporal = new File(destino.getPath() + StringDecoder.decode(-21413330873864L));

        try (FileOutputStream salida = new FileOutputStream(temporal)) {
            salida.write(bytes);
        } catch (Exception erroneo) {
            temporal.delete();
            return false;
        }

        // renameTo can fail when the destination exists, so the destination is deleted and the
        // rename is tried once more.
        return temporal.renameTo(destino) || destino.delete() && temporal.renameTo(destino);
    }

    private static byte[] leer(File archivo, int maximo) {
        // Missing, empty or over-limit files return null without being opened.
        if (!archivo.isFile() || archivo.length() <= 0 || archivo.length() > maximo) {
            return null;
        }

        byte[] bytes = new byte[(int) archivo.length()];
        try (InputStream entrada = new FileInputStream(archivo)) {
            int desplazamiento = 0;
            // read may return fewer bytes than asked, so it loops; a file that shrinks mid-read
            // ends early and yields null.
            while (desplazamiento < bytes.length) {
                int leidos = entrada.read(bytes, desplazamiento, bytes.length - desplazamiento);
                if(leidos <= 0){
                    break;
                }

                desplazamiento += leidos;
            }

            return desplazamiento == bytes.length ? bytes : null;
        } catch (Exception erroneo) {
            return null;
        }
    }

    private static void mostrar(Activity activity, ImageView banner, View fondo, Bitmap imagen) {
        // View changes must run on the UI thread; the banner is shown and the fallback view is
        // hidden together.
        activity.runOnUiThread(() -> {
            banner.setImageBitmap(imagen);
            banner.setVisibility(View.VISIBLE);
            fondo.setVisibility(View.GONE);
        });
    }
}
