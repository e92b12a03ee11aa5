/*
 * Binds UpdateService in-process under Robolectric and talks to it through Messengers. send posts
 * a code with the recording client as replyTo, and reply polls the main looper until a matching
 * recorded answer appears, starting from a given index so that earlier answers are not matched
 * again. The tests cover the plain state, status and download replies, the check that ends in
 * NONE, the APK download from a local HTTPS MockWebServer with its size, hash, retry and signer
 * checks, and content files resumed from a partial file. apkManifest swaps the default SSL socket
 * factory so that connections using it trust the local certificate; unbind restores it and shuts
 * the server down.
 */
package es.caldetro.launcher;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.backup.ContentEntry;
import app.update.UpdateManifest;
import app.updater.ServiceState;
import app.updater.UpdateResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3: UpdateService's Messenger protocol, as a bound client talks to it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * The payload served as both the APK and the content file. Its 16-byte length and its SHA-256
     * go into the manifests.
     */
    static final byte[] BODY = "downloaded bytes".getBytes(StandardCharsets.UTF_8);

    final List<Message> replies = new CopyOnWriteArrayList<>();
    UpdateService service;
    Messenger serviceMessenger;
    Messenger client;
    MockWebServer server;
    /**
     * Saved when the instance is built, so unbind can put it back after apkManifest replaces it.
     */
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void bind() {
        service = Robolectric.buildService(UpdateService.class).create().get();
        // onBind is called directly with an empty intent, and the returned binder is wrapped for
        // sending to the service.
        serviceMessenger = new Messenger(service.onBind(new Intent()));
        client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because Looper recycles the original
                // once the handler returns.
                replies.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void unbind() throws Exception {
        service.onDestroy();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        if (server != null) server.shutdown();
    }

    void send(int what) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        serviceMessenger.send(msg);
    }

    /** The first reply {@code what} from index {@code from} on whose data matches. */
    Bundle reply(int from, int what, Predicate<Bundle> match) throws Exception {
        // Up to 400 rounds of 50 ms looper time and a 20 ms sleep, which is about 8 s of real
        // waiting for work off the main thread.
        for (int round = 0; round < 400; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = from; i < replies.size(); i++) {
                Message msg = replies.get(i);
                if (msg.what == what && match.test(msg.getData())) return msg.getData();
            }
            Thread.sleep(20);
        }
        fail("no reply " + what + " in " + replies.size() + " replies");
        return null;
    }

    static Predicate<Bundle> has(String key, Object value) {
        // Compares with equals, so a missing key never matches, and a Long value matches only a
        // long stored in the Bundle, not an int.
        return data -> value.equals(data.get(key));
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex with two digits per byte, 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static JSONObject manifest(int build) throws Exception {
        // Issued a second ago and expiring a day later (86,400,000 ms), so the manifest is current
        // during the test. The minimum build is 81, and the latest build is the argument.
        long now = System.currentTimeMillis();
        return new JSONObject().put("manifest_version", 1).put("issued_at_ms", now - 1000)
                .put("expires_at_ms", now + 86_400_000L).put("minimum_mobile_build", 81)
                .put("latest_mobile_build", build).put("game_version", "2.1");
    }

    /** The signed manifest can't pass here, so these start behind it, with its parsed payload. */
    void apkManifest() throws Exception {
        server = new MockWebServer();
        // One certificate for localhost serves the server, and on the client side it is the only
        // trusted certificate.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // Port 0 picks a free port, which server.url then carries.
        server.start(java.net.InetAddress.getByName("localhost"), 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        // The APK entry: its URL on the local server, BODY's size and SHA-256, and build 82, above
        // the minimum of 81.
        JSONObject apk = new JSONObject().put("url", server.url("/app.apk").toString()).put("size", BODY.length)
                .put("sha256", sha256(BODY)).put("package_name", "es.caldetro").put("version_code", 200082)
                .put("mobile_build", 82);
        // Assigned straight to the service's field, so a download uses it without any check being
        // run.
        service.updateInfo = UpdateManifest.parse(manifest(82).put("apk", apk));
    }

    @Test
    public void answersStateStatusAndRunsTheCheck() throws Exception {
        send(4);
        // Each query is answered under its own code: 4 gives the state and 5 the result, which
        // before any check are IDLE and NONE.
        assertEquals(ServiceState.IDLE, ServiceState.valueOf(reply(0, 4, d -> true).getString(decode(-72888513916424L))));
        send(5);
        assertEquals(UpdateResult.NONE, UpdateResult.valueOf(reply(0, 5, d -> true).getString(decode(-72918578687496L))));
        send(1);
        // With nothing to download, 1 and 2 both answer true, and 2 carries no path.
        assertTrue(reply(0, 1, d -> true).getBoolean(decode(-77312330231304L)));
        send(2);
        Bundle done = reply(0, 2, d -> true);
        assertTrue(done.getBoolean(decode(-74177004105224L)));
        assertNull(done.getString(decode(-74207068876296L)));

        // The check: the signed policy refuses here (no maker's key, no server), so the status is NONE.
        int from = replies.size();
        send(0);
        // from skips the replies already seen, so CHECKING, NONE and IDLE are looked for only
        // among the answers to this check.
        reply(from, 4, has(decode(-77153416441352L), ServiceState.CHECKING.name()));
        reply(from, 5, has(decode(-73953665805832L), UpdateResult.NONE.name()));
        reply(from, 4, has(decode(-77153416441352L), ServiceState.IDLE.name()));
        assertEquals(ServiceState.IDLE, service.state);
    }

    @Test
    public void apkIsDownloadedWithProgressAndKeptOnlyIfItsSignerChecksOut() throws Exception {
        apkManifest();
        // A single 200 response whose body is exactly BODY's bytes.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(BODY)));
        send(2);
        // A progress state reporting all 16 bytes. The cast to long matters, because has()
        // compares with equals.
        reply(0, 4, has(decode(-78922942967304L), (long) BODY.length));
        Bundle done = reply(0, 2, d -> true);
        // Size and SHA-256 match; the signer check stays in force and refuses a file that is no APK.
        assertFalse(done.getBoolean(decode(-74177004105224L)));
        // The failed reply carries the APK's URL under a decoded key.
        assertEquals(server.url("/app.apk").toString(), done.getString(decode(-74275788353032L)));
        assertEquals("PRDownloader", server.takeRequest().getHeader("User-Agent"));
        // No file of BODY's size is left in filesDir, so the refused download was not kept.
        for (File file : service.getFilesDir().listFiles()) assertFalse(file.getName(), file.length() == BODY.length);
    }

    @Test
    public void failedApkDownloadIsTriedThreeTimesMoreThenReported() throws Exception {
        apkManifest();
        // Four 500 responses, one for the first attempt and one for each of three retries; all
        // four are requested before the failure is reported.
        for (int i = 0; i < 4; i++) server.enqueue(new MockResponse().setResponseCode(500));
        send(2);
        assertFalse(reply(0, 2, d -> true).getBoolean(decode(-74177004105224L)));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void contentDownloadEndsInTheGameFileCheckOrReportsFilesLeft() throws Exception {
        // The file's URL is port 1 on localhost, where nothing is expected to listen.
        JSONObject file = new JSONObject().put("path", "data/f.img").put("size", BODY.length)
                .put("url", "https://localhost:1/f.img").put("sha256", sha256(BODY));
        service.updateInfo = UpdateManifest.parse(manifest(81).put("files", new JSONArray().put(file)));
        // The first ContentEntry in updateInfo.permissions is queued as pending.
        ContentEntry entry = ((List<ContentEntry>) service.updateInfo.permissions).get(0);
        service.pendingFiles.add(entry);
        // A complete partial file from an interrupted download is installed without a request.
        File dir = new File(service.getExternalFilesDir(null), "data");
        dir.mkdirs();
        // The partial file's name is a dot, the file name, a dot, the first 16 characters of the
        // entry's hash and ".part". Its content is the full BODY, so size and hash match.
        Files.write(new File(dir, ".f.img." + entry.hash.substring(0, 16) + ".part").toPath(), BODY);
        send(1);
        // 1 starts the content work, reported as DOWNLOADING_FILES, and 2 reports success once
        // f.img is in place.
        reply(0, 4, has(decode(-65660083957256L), ServiceState.DOWNLOADING_FILES.name()));
        assertTrue(reply(0, 2, d -> true).getBoolean(decode(-74177004105224L)));
        assertTrue(new File(dir, "f.img").isFile());
        // The next check finds the installed file up to date.
        service.pendingFiles.clear();
        // With the installed file matching, the check adds nothing to the pending list.
        service.findOutdatedFiles(service.updateInfo);
        assertTrue(service.pendingFiles.isEmpty());

        // Nothing answers at the file's address: the file stays pending and what 9 says so.
        new File(dir, "f.img").delete();
        service.pendingFiles.add(entry);
        int from = replies.size();
        send(1);
        // Reply 9 reports the failure, and the entry stays as the only pending file.
        reply(from, 9, d -> true);
        assertEquals(List.of(entry), service.pendingFiles);
    }
}
