/*
 * Tests the game's Java-side download and streaming paths under Robolectric against a
 * MockWebServer bound to localhost. For CustomModelDownloader it covers enqueue and cancel, and
 * shows that a model file appears only after its size checks pass. AudioStreamHttps follows one
 * m3u playlist over TLS into a file descriptor. ArtworkDownloadDialog shows only over a running
 * SAMP, ignores updates for other download ids and closes with the activity. PresenciaDiscord's
 * availability depends on a setting, the ABI list and an installed package. Downloads run in the
 * background, so enqueue returns at once; the tests wait by polling the downloader's transfer map
 * and its staging files.
 */
package es.caldetro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldavio.socialsdk.DiscordSocialSdkInit;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the engine downloads and streams through the game's Java side, and the Discord presence gates. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"es.caldetro.game"})
public class DownloadsTest {
    final Context app = RuntimeEnvironment.getApplication();
    // JUnit makes a new test instance per test, so each test starts with its own unstarted server.
    final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Binding to the name localhost with port 0 gives a free port on the loopback host, the
        // one plain-http target the downloader accepts.
        server.start(java.net.InetAddress.getByName("localhost"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    String local(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /** Waits until the downloader holds no transfer and has left no staging file in dir. */
    static void awaitDownloads(File dir) throws Exception {
        // Both fields are private statics, read by reflection with a null receiver.
        Field lock = CustomModelDownloader.class.getDeclaredField("TRANSFER_LOCK");
        Field map = CustomModelDownloader.class.getDeclaredField("ACTIVE_TRANSFERS");
        lock.setAccessible(true);
        map.setAccessible(true);
        // Polls up to 500 times at 20 ms, about 10 s, before failing the test.
        for (int i = 0; i < 500; i++) {
            boolean idle;
            // The map is read while holding the downloader's own lock object, so the emptiness
            // check sees a consistent map.
            synchronized (lock.get(null)) {
                idle = ((Map<?, ?>) map.get(null)).isEmpty();
            }
            // Idle requires both an empty transfer map and no leftover .download file in dir.
            if (idle && dir.list((d, name) -> name.endsWith(".download")).length == 0) return;
            Thread.sleep(20);
        }
        throw new AssertionError("download still running");
    }

    @Test
    public void modelIsPublishedOnlyWhenItsSizeChecksPass() throws Exception {
        File dir = new File(app.getFilesDir(), "models");
        File target = new File(dir, "coche.dff");
        server.enqueue(new MockResponse().setBody("MODELDATA"));
        // Arguments are id, URL, target path, expected size and maximum size; the body "MODELDATA"
        // is exactly the expected 9 bytes and under 100.
        CustomModelDownloader.enqueue(255L, local("/coche.dff"), target.getPath(), 9, 100);
        awaitDownloads(dir);
        assertEquals("MODELDATA", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The request asks for identity encoding, so the 9 bytes counted are the bytes served.
        assertEquals("identity", server.takeRequest().getHeader("Accept-Encoding"));

        // Declared size over the maximum, or not the expected size: nothing is published.
        File other = new File(dir, "moto.dff");
        server.enqueue(new MockResponse().setBody("MODELDATA"));
        // Expected size 0 with a maximum of 8: the 9-byte body exceeds the maximum.
        CustomModelDownloader.enqueue(1L, local("/moto.dff"), other.getPath(), 0, 8);
        awaitDownloads(dir);
        server.enqueue(new MockResponse().setBody("MODELDATA"));
        // Expected size 5 against the 9 bytes received, so this one is dropped too.
        CustomModelDownloader.enqueue(2L, local("/moto.dff"), other.getPath(), 5, 100);
        awaitDownloads(dir);
        // Neither failed attempt leaves a published moto.dff.
        assertFalse(other.exists());

        // Refused before any request: expected over max, https off the game's domain, http off this machine.
        CustomModelDownloader.enqueue(3L, local("/a"), other.getPath(), 10, 5);
        CustomModelDownloader.enqueue(4L, "https://otroservidor-juego.example/a", other.getPath(), 0, 5);
        CustomModelDownloader.enqueue(5L, "http://servidor-juego.example/a", other.getPath(), 0, 5);
        // Three requests in all (coche once, moto twice); the three enqueues just above add none.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void cancelledModelIsNeverPublished() throws Exception {
        File dir = new File(app.getFilesDir(), "models");
        File target = new File(dir, "lento.dff");
        // 200 000 bytes throttled to 16 384 bytes per 200 ms take about 2.4 s, leaving time to
        // cancel mid-transfer.
        server.enqueue(new MockResponse().setBody(new String(new char[200_000]).replace('\0', 'x'))
                .throttleBody(16_384, 200, TimeUnit.MILLISECONDS));
        CustomModelDownloader.enqueue(9L, local("/lento.dff"), target.getPath(), 0, 1_000_000);
        // Waiting for the request to arrive ensures the transfer has started before it is
        // cancelled.
        server.takeRequest(5, TimeUnit.SECONDS);
        CustomModelDownloader.cancel(9L);
        awaitDownloads(dir);
        assertFalse(target.exists());
    }

    @Test
    public void audioStreamFollowsOnePlaylistLevelIntoTheDescriptor() throws Exception {
        // A self-signed certificate for localhost; the plain server is shut because this test
        // serves everything over its own HTTPS server.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.shutdown();
        MockWebServer tls = new MockWebServer();
        tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        tls.start(java.net.InetAddress.getByName("localhost"), 0);
        // The stream's client trusts the platform's store: for this test that store holds the local certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("local", cert.certificate());
        File storeFile = new File(app.getCacheDir(), "trust.p12");
        try (FileOutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, "test".toCharArray());
        }
        // The trust-store properties are JVM-wide, so the finally block clears them for later
        // tests.
        System.setProperty("javax.net.ssl.trustStore", storeFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        try {
            String base = "https://localhost:" + tls.getPort();
            // The playlist body has a single entry pointing at /radio on the same HTTPS server.
            tls.enqueue(new MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody("#EXTM3U\n" + base + "/radio\n"));
            // A stream lasts: its body trickles in over more than ten seconds.
            tls.enqueue(new MockResponse().setBody("AUDIO").throttleBody(1, 3000, TimeUnit.MILLISECONDS));
            File sink = new File(app.getCacheDir(), "stream");
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(sink, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
            // A plain-http URL is refused at once; it gets a duplicate descriptor, so fd itself
            // stays usable for the next call.
            assertFalse(AudioStreamHttps.start("http://localhost:" + tls.getPort() + "/radio", fd.dup().getFd()));
            assertTrue(AudioStreamHttps.start(base + "/lista.m3u", fd.getFd()));
            // Exactly two requests, the playlist then its entry, show that one playlist level is
            // followed.
            assertEquals("/lista.m3u", tls.takeRequest(5, TimeUnit.SECONDS).getPath());
            assertEquals("/radio", tls.takeRequest(5, TimeUnit.SECONDS).getPath());
            // Waits up to 900 × 20 ms, 18 s, for the five throttled bytes to reach the file.
            for (int i = 0; i < 900 && sink.length() < 5; i++) Thread.sleep(20);
            assertEquals("AUDIO", new String(Files.readAllBytes(sink.toPath()), StandardCharsets.UTF_8));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            tls.shutdown();
        }
    }

    // Collects the text of TextViews that are direct children of the dialog's first content view;
    // the indexes used below depend on that layout order.
    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView) texts.add(((TextView) root.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void downloadDialogShowsOverTheRunningGameOnlyAndFollowsItsToken() {
        // A game whose checks refused (all do here) gets no dialog.
        ActivityController<SAMP> controller = Robolectric.buildActivity(SAMP.class).create();
        ArtworkDownloadDialog.show(5L, "https://x.example/m/coche.dff", 2048);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(controller.get()).resetIsFinishing(); // as the engine keeps it once past the checks
        ArtworkDownloadDialog.show(5L, "https://x.example/m/coche.dff", 2048);
        // Only the update for id 5 applies: 512 of 2048 is 25 %, shown as 512 B out of 2.0 KB; the
        // update for id 6 is ignored.
        ArtworkDownloadDialog.update(5L, 512, 2048);
        ArtworkDownloadDialog.update(6L, 2048, 2048);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("coche.dff", texts(dialog).get(1));
        assertEquals("25%  -  512 B / 2.0 KB", texts(dialog).get(3));
        // A successful finish sets the text to 100 %, and the dialog is dismissed within 900 ms of
        // looper time.
        ArtworkDownloadDialog.finish(5L, true);
        ShadowLooper.idleMainLooper();
        assertEquals("100%", texts(dialog).get(3));
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());

        // The next download's dialog goes with the game.
        ArtworkDownloadDialog.show(6L, "https://x.example/m/moto.dff", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Destroying the activity dismisses the dialog that is still open.
        controller.destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void discordPresenceNeedsTheSettingArm64AndTheAppInstalled() {
        SAMP game = Robolectric.buildActivity(SAMP.class).create().get();
        PackageInfo discord = new PackageInfo();
        // Installing a package with this name satisfies the check that the app is present.
        discord.packageName = "com.caldavio";
        shadowOf(app.getPackageManager()).installPackage(discord);
        // An ABI list that also holds x86_64 is refused even with arm64-v8a present; arm64-v8a
        // alone passes.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "arm64-v8a"});
        assertFalse(PresenciaDiscord.disponible(game));
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertTrue(PresenciaDiscord.disponible(game));
        // The AJUSTE setting set to false disables presence, and iniciar then registers no engine
        // activity.
        app.getSharedPreferences("samp_settings", 0).edit().putBoolean(PresenciaDiscord.AJUSTE, false).commit();
        assertFalse(PresenciaDiscord.disponible(game));
        PresenciaDiscord.iniciar(game);
        assertNull(DiscordSocialSdkInit.getEngineActivity());

        // With the setting cleared, presence counts as enabled again and iniciar registers the
        // game.
        app.getSharedPreferences("samp_settings", 0).edit().clear().commit();
        PresenciaDiscord.iniciar(game);
        assertEquals(game, DiscordSocialSdkInit.getEngineActivity());
        // After detener, removing the package makes presence unavailable again.
        PresenciaDiscord.detener();
        shadowOf(app.getPackageManager()).removePackage("com.caldavio");
        assertFalse(PresenciaDiscord.disponible(game));
    }
}
