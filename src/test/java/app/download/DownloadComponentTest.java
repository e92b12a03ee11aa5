/*
 * Runs DownloadComponent against a local HTTPS MockWebServer whose self-issued certificate only
 * the test client trusts. Each test builds a one-file manifest that points at the server, and a
 * downloader whose OkHttp client adds that trust. Replies are queued in the order the downloader
 * will request them. One test downloads a missing file until LauncherUtils.checkGameFiles accepts
 * the folder; the other resumes a partial file and then feeds bytes that fail the manifest hash.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.backup.ContentEntry;
import app.backup.LauncherUtils;
import app.export.ExportListener;
import app.update.UpdateManifest;

import es.caldetro.launcher.UpdateService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadComponentTest {
    /**
     * The 17 bytes here are the size the manifest states and the content the resume test splits at
     * byte 5.
     */
    static final byte[] BODY = "game content file".getBytes(StandardCharsets.UTF_8);

    MockWebServer server;
    HandshakeCertificates clientCerts;
    Context context;
    ExportListener progress;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // The certificate names localhost, matching the address the server binds to, so the
        // hostname check passes.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port; server.url later carries that port into the
        // manifest.
        server.start(java.net.InetAddress.getByName("localhost"), 0);
        clientCerts = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        context = RuntimeEnvironment.getApplication();
        progress = new ExportListener(8, Robolectric.buildService(UpdateService.class).create().get());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * The manifest is issued a second ago and expires in one day, so both bounds surround the
     * current time when it is parsed.
     */
    UpdateManifest manifest(String sha) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject file = new JSONObject().put("path", "data/f.img").put("size", BODY.length)
                .put("url", server.url("/f.img").toString()).put("sha256", sha);
        return UpdateManifest.parse(new JSONObject().put("manifest_version", 1).put("issued_at_ms", now - 1000)
                .put("expires_at_ms", now + 86_400_000L).put("game_version", "2.1").put("files", new JSONArray().put(file)));
    }

    DownloadComponent downloader() {
        DownloadComponent downloader = new DownloadComponent(1);
        // Keeps the downloader's other client settings and replaces only the TLS setup with one
        // that trusts the test certificate.
        downloader.client = downloader.client.newBuilder()
                .sslSocketFactory(clientCerts.sslSocketFactory(), clientCerts.trustManager()).build();
        return downloader;
    }

    @Test
    public void missingFilesAreDownloadedUntilTheGameFolderChecksOut() throws Exception {
        UpdateManifest manifest = manifest(sha256(BODY));
        // Before downloading, the file is absent and the check throws.
        assertThrows(IOException.class, () -> LauncherUtils.checkGameFiles(context, manifest));
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(BODY)));
        // The manifest's permissions list holds its file entries; downloadAll receives this copy
        // of it.
        ArrayList<ContentEntry> entries = new ArrayList<>((List<ContentEntry>) manifest.permissions);

        ArrayList<ContentEntry> failed = downloader().downloadAll(context.getExternalFilesDir(null), entries, progress);

        assertTrue(failed.isEmpty());
        File installed = new File(context.getExternalFilesDir(null), "data/f.img");
        assertEquals(new String(BODY, StandardCharsets.UTF_8), new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));
        LauncherUtils.checkGameFiles(context, manifest);
    }

    @Test
    public void resumesOnlyWithTheExactRangeAndKeepsNoFileThatFailsItsHash() throws Exception {
        File dir = new File(context.getExternalFilesDir(null), "data");
        dir.mkdirs();
        // The partial's name joins the target name and the first 16 hex digits of the expected
        // hash; with 5 bytes already written, the downloader must ask only for the rest.
        File partial = new File(dir, ".f.img." + sha256(BODY).substring(0, 16) + ".part");
        Files.write(partial.toPath(), java.util.Arrays.copyOf(BODY, 5));
        ArrayList<ContentEntry> entries = new ArrayList<>((List<ContentEntry>) manifest(sha256(BODY)).permissions);
        String rest = new String(BODY, 5, BODY.length - 5, StandardCharsets.UTF_8);
        // A 206 reply with Content-Range bytes 5-16/17 matches the 5 bytes held and the 17 in
        // total.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(rest)
                .setHeader("Content-Range", "bytes 5-" + (BODY.length - 1) + "/" + BODY.length));
        assertTrue(downloader().downloadAll(context.getExternalFilesDir(null), entries, progress).isEmpty());
        RecordedRequest request = server.takeRequest();
        // The request asked from byte 5 to the end, which is the length of the partial.
        assertEquals("bytes=5-", request.getHeader("Range"));

        // A reply whose bytes don't hash to the manifest's value fails, three attempts, and leaves nothing.
        ArrayList<ContentEntry> other = new ArrayList<>((List<ContentEntry>) manifest("00".repeat(32)).permissions);
        // Deleting the installed file forces a fresh download for the manifest whose hash cannot
        // match.
        new File(dir, "f.img").delete();
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody(new okio.Buffer().write(BODY)));
        assertEquals(other, downloader().downloadAll(context.getExternalFilesDir(null), other, progress));
        // No f.img is kept, and the data folder holds a single entry.
        assertTrue(!new File(dir, "f.img").exists() && dir.list().length == 1);
    }
}
