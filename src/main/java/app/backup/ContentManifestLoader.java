/*
 * Downloads the content update manifest from a fixed HTTPS endpoint, caps its size while reading,
 * parses it through CryptoUtils and UpdateManifest, and rejects a manifest with an empty file
 * list. It then compares the manifest's content revision with the one kept in shared preferences.
 * It stores the new revision and a hash of the raw payload, so a later fetch cannot go back to an
 * older revision or change contents under the same revision. Callers get the parsed manifest only
 * after the new revision has been committed.
 */
package app.backup;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.integrity.CryptoUtils;
import app.update.UpdateManifest;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the game content update manifest over HTTPS.
 *
 * <ol>
 * <li>Rejects non-HTTPS manifest URIs.</li>
 * <li>Limits the manifest body to 24 MiB.</li>
 * <li>Rejects manifests without files.</li>
 * <li>Checks the content revision to prevent rollbacks and stores it.</li>
 * </ol>
 */
public abstract class ContentManifestLoader {

    /**
     * Guards the read-compare-write of the stored revision so two fetches in this process cannot
     * both pass the check against the same old value.
     */
    public static final Object revisionLock = new Object();

    public static final OkHttpClient httpClient;
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Redirects are not followed, so a 3xx answer does not count as successful and ends in the
        // HTTP error below instead of reaching another host.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    public static UpdateManifest fetchManifest(Context context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        URI manifestUri = URI.create("https://seguridad.kestrel.example/v1/content/update-manifest");
        if (!"https".equalsIgnoreCase(manifestUri.getScheme())
                || manifestUri.getHost() == null
                || manifestUri.getUserInfo() != null) {
            throw new SecurityException("Game content requires HTTPS");
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://seguridad.kestrel.example/v1/content/update-manifest");
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", "Kestrel-Mobile/81");
        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("Update manifest HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length, which passes here; the loop
            // below enforces the same 25165824-byte (24 MiB) cap on the bytes actually read.
            if (response.body().contentLength() > 25165824L) {
                throw new SecurityException("Manifest is too large");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = response.body().source().inputStream()) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = is.read(buf)) != -1) {
                    // Checked before writing so the buffer never grows past the cap; e.g. 25160000
                    // bytes already held plus a 16384-byte read throws.
                    if (out.size() + n > 25165824) {
                        throw new SecurityException("Manifest is too large");
                    }
                    out.write(buf, 0, n);
                }
            }
            String rawJson = out.toString(StandardCharsets.UTF_8.name());
            JSONObject parsedResponse = CryptoUtils.parseSigned(16777216, rawJson);
            UpdateManifest manifest = UpdateManifest.parse(parsedResponse);
            if (((List) manifest.permissions).isEmpty()) {
                throw new SecurityException("Game content manifest contains no files");
            }
            // The revision comes from the parsed object, while the identity below hashes the raw
            // "payload" string, so two manifests with the same revision number but different
            // payload bytes are told apart.
            long revision = parsedResponse.getLong("content_revision");
            String payload = new JSONObject(rawJson).getString("payload");
            String revisionIdentity = CryptoUtils.hashIdentity(
                    payload.getBytes(StandardCharsets.UTF_8));
            SharedPreferences prefs = context.getSharedPreferences("street_side_content_versions", Context.MODE_PRIVATE);
            synchronized (revisionLock) {
                long previousRevision = prefs.getLong("revision", 0L);
                // Example with stored revision 5: revision 6 passes, 4 fails, and 5 passes only if
                // its identity equals the stored one. On a first run the stored value is 0, so any
                // revision of 1 or more passes without the identity compare.
                if (revision < 1L
                        || revision < previousRevision
                        || (revision == previousRevision && !revisionIdentity.equals(prefs.getString("identity", "")))) {
                    throw new SecurityException("Game content manifest rollback or revision conflict");
                }
                // commit writes synchronously and reports failure; throwing then keeps a manifest
                // from being used without its revision recorded.
                if (!prefs.edit()
                        .putLong("revision", revision)
                        .putString("identity", revisionIdentity)
                        .commit()) {
                    throw new SecurityException("Unable to retain content revision");
                }
            }
            return manifest;
        }
    }

}
