/*
 * Drives the Play path in a Robolectric activity: the microphone prompt, the background checks,
 * and DispatchTask's outcomes 8 and 9. The helpers read the latest dialog's message and press its
 * buttons, idling the main looper so posted work runs. Static state in VoiceChatGuard and
 * PolicyLoader outlives each test, so setUp clears the running flag and the cached report first.
 * Tests that reach the network start a refusing proxy from MainActivityTest, which is stopped
 * after each test.
 */
package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dispatch.DispatchTask;

import es.caldetro.launcher.MainActivityTest;
import es.caldetro.launcher.UpdateActivity;
import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import status.LaunchResult;

/** J7 Play: VoiceChatGuard → GameLaunchTask 1 → (files, policy, scan, session) → DispatchTask 8/9 → LaunchGate. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    final Application app = RuntimeEnvironment.getApplication();
    MockWebServer proxy;

    static AppCompatActivity screen() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Returns the most recent dialog shown anywhere, cast because the code under test builds
     * AlertDialogs.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles the main looper so any work the click posts runs before the test continues.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        VoiceChatGuard.micRunning.set(false);
        PolicyLoader.lastPolicy = null;
    }

    @After
    public void tearDown() throws Exception {
        MainActivityTest.stopProxy(proxy);
    }

    @Test
    public void playAsksForTheMicrophoneBeforeAnyCheck() {
        AppCompatActivity activity = screen();
        VoiceChatGuard.requireVoicePermission(activity);
        AlertDialog ask = dialog();
        // The prompt shows first, and no check has started.
        assertTrue(message(ask), message(ask).contains("permite el uso del micrófono"));
        assertFalse(VoiceChatGuard.micRunning.get());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        // Accepting asks the system for RECORD_AUDIO with request code 4071.
        assertEquals(4071, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void playStopsAtGameFilesThatCannotBeVerifiedAndOffersTheirDownload() throws Exception {
        proxy = MainActivityTest.refusingProxy();
        AppCompatActivity activity = screen();
        SharedPreferences settings = activity.getSharedPreferences("samp_settings", 0);
        // Offline mode is set here and is found cleared after the check.
        settings.edit().putBoolean("offline_mode", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CountDownLatch hold = new CountDownLatch(1);
        // A task waiting on the latch occupies the executor, so the first request is still pending
        // when the second arrives and is refused with a toast.
        VoiceChatGuard.executor.execute(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });

        VoiceChatGuard.requireVoicePermission(activity);
        VoiceChatGuard.requireVoicePermission(activity);
        assertEquals("La revisión de seguridad ya está en marcha…", ShadowToast.getTextOfLatestToast());
        hold.countDown();
        // Waiting up to 30 s on an empty task queued behind the check, then idling the looper,
        // lets the check finish and post its dialog.
        VoiceChatGuard.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(VoiceChatGuard.micRunning.get());
        // Reading with a default of true shows the key was written as false, not removed.
        assertFalse(settings.getBoolean("offline_mode", true));
        AlertDialog files = dialog();
        assertEquals("Descarga o repara los archivos del juego antes de jugar.", message(files));
        click(files, DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GameUpdate", next.getStringExtra("mode"));
    }

    @Test
    public void aBlockingScanShowsTheProblemAndOffersTheOfficialApp() {
        AppCompatActivity activity = screen();
        VoiceChatGuard.micRunning.set(true);
        // No maker's signature or signed policy here: the scan itself refuses this build.
        ScanReport report = CryptoUtils.scan(activity);
        assertTrue(report.hasBlocking());

        // Outcome 8 takes a ScanReport: it clears the running flag, caches the report as
        // PolicyLoader.lastPolicy and shows the problem.
        new DispatchTask(activity, 8, report).run();

        assertFalse(VoiceChatGuard.micRunning.get());
        assertSame(report, PolicyLoader.lastPolicy);
        AlertDialog problem = dialog();
        assertTrue(message(problem), message(problem).contains("La app instalada no es la oficial")
                && message(problem).endsWith("Código: " + report.id));
        assertEquals("Descargar la app", problem.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(problem, DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The positive button opens the download page through a view intent.
        assertEquals("https://northwind.example/descarga.php", next.getDataString());
    }

    @Test
    public void anOpenedSessionLaunchesTheGameWithAFreshOneTimeToken() {
        AppCompatActivity activity = screen();
        SharedPreferences gate = activity.getSharedPreferences("vidarol_security_gate", 0);
        VoiceChatGuard.micRunning.set(true);

        // Outcome 9 takes a LaunchResult; a success starts the game activity with a new token.
        new DispatchTask(activity, 9, new LaunchResult("", true)).run();

        assertFalse(VoiceChatGuard.micRunning.get());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("es.caldetro.game.SAMP", game.getComponent().getClassName());
        String token = game.getStringExtra("vidarol_launch_token");
        // SAMP accepts the token when its hash is the stored one and it is at most 60 s old.
        assertEquals(CryptoUtils.hash(token.getBytes(StandardCharsets.UTF_8)), gate.getString("token_hash", ""));
        // issued_at holds the wall-clock time of issue, which falls within the last 60 s here.
        long age = System.currentTimeMillis() - gate.getLong("issued_at", 0L);
        assertTrue(age >= 0 && age <= 60_000L);

        new DispatchTask(activity, 9, new LaunchResult("", true)).run();
        String second = shadowOf(activity).getNextStartedActivity().getStringExtra("vidarol_launch_token");
        // Each launch issues a new token and overwrites the stored hash, so the earlier token no
        // longer matches.
        assertNotEquals(token, second);
        assertEquals(CryptoUtils.hash(second.getBytes(StandardCharsets.UTF_8)), gate.getString("token_hash", ""));

        // A failed result shows its message unchanged, and the neutral button opens the error log
        // screen.
        new DispatchTask(activity, 9, LaunchResult.failure("Sesión rechazada por el servicio")).run();
        AlertDialog failed = dialog();
        assertEquals("Sesión rechazada por el servicio", message(failed));
        click(failed, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(RegistroErroresActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
