/*
 * Drives the repair flow from SecurityDialogs in a Robolectric activity with the network refused,
 * then checks handleResult on hand-built reports. A full repair shows a progress dialog, refuses a
 * second start, deletes update files, rescans and shows what still blocks. handleResult sends
 * clean or folder-only results to the update screen and reports a missing result in a dialog.
 * After confirmation it deletes flagged files, but only those inside the game folder. settle waits
 * for the SecurityDialogs executor and idles the main looper.
 */
package app.integrity;

import static app.integrity.PlayTest.click;
import static app.integrity.PlayTest.dialog;
import static app.integrity.PlayTest.message;
import static app.integrity.PlayTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.caldetro.launcher.MainActivityTest;
import es.caldetro.launcher.UpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import severity.Severity;

/** J9 Repair: SecurityDialogs.startRepair → DispatchTask 5 → PostDialogTask → handleResult and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RepairTest {
    MockWebServer proxy;

    /**
     * Creates the parent folders first, so nested paths such as cleo/trampa.so can be written.
     */
    static File file(File dir, String path) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    static void settle() throws Exception {
        SecurityDialogs.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // The running flag and the cached report are static, so each test starts from cleared
        // values.
        SecurityDialogs.repairRunning.set(false);
        PolicyLoader.lastPolicy = null;
    }

    @After
    public void tearDown() throws Exception {
        MainActivityTest.stopProxy(proxy);
    }

    @Test
    public void repairCleansUpdatesRescansAndShowsWhatIsLeft() throws Exception {
        proxy = MainActivityTest.refusingProxy();
        AppCompatActivity activity = screen();
        // An APK under updates in the game folder, which the repair must remove.
        File staleApk = file(activity.getExternalFilesDir(null), "updates/kestrel-mobile-90.apk");

        SecurityDialogs.startRepair(activity);
        AlertDialog progress = dialog();
        assertTrue(progress.isShowing());
        // While repairRunning is set, a second start only shows a toast.
        SecurityDialogs.startRepair(activity);
        assertEquals("Ya se está reparando…", ShadowToast.getTextOfLatestToast());
        settle();

        // The repair has deleted the update file, closed the progress dialog, cleared the flag and
        // cached a fresh report.
        assertFalse(staleApk.exists());
        assertFalse(progress.isShowing());
        assertFalse(SecurityDialogs.repairRunning.get());
        assertNotNull(PolicyLoader.lastPolicy);
        // The policy can't be fetched or verified and the build is not the official one.
        AlertDialog problem = dialog();
        String text = message(problem);
        assertTrue(text, text.contains("No se pudo cargar la política de seguridad") && text.contains("no es la oficial"));
        // The message lists each blocking problem and ends with the new report's id.
        assertTrue(text, text.endsWith("Código: " + PolicyLoader.lastPolicy.id));
        assertEquals("Descargar la app", problem.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aCleanOrFolderOnlyResultGoesToTheUpdateScreenAndNoResultOffersTheLog() {
        AppCompatActivity activity = screen();
        // A null report gets an error dialog and leaves the activity open.
        SecurityDialogs.handleResult(activity, null, true, true);
        assertEquals("No se pudo completar la revisión de seguridad. Vuelve a intentarlo.", message(dialog()));
        assertFalse(activity.isFinishing());

        // An empty report with false as the third argument gives the no-policy toast, opens
        // UpdateActivity in UNKNOWN mode and finishes the activity.
        SecurityDialogs.handleResult(activity, new ScanReport(), false, true);
        assertEquals("La seguridad está en orden (sin conexión a la política). Ahora se revisan los archivos del juego.",
                ShadowToast.getTextOfLatestToast());
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("UNKNOWN", update.getStringExtra("mode"));
        assertTrue(activity.isFinishing());

        AppCompatActivity other = screen();
        AlertDialog before = dialog();
        ScanReport noFolder = new ScanReport();
        // GAME_TREE_UNAVAILABLE is the only blocking finding here; the warning is not blocking.
        noFolder.add(new SecurityFinding(Severity.HIGH.level(), "GAME_TREE_UNAVAILABLE", null, true));
        noFolder.add(new SecurityFinding(Severity.WARNING.level(), "DEBUGGER_OR_TRACER", null, false));
        SecurityDialogs.handleResult(other, noFolder, true, true);
        assertEquals(UpdateActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
        // No new dialog appears: the latest is still the one from before.
        assertSame(before, dialog());
    }

    @Test
    public void foreignFilesInsideTheGameFolderAreRemovedAfterConfirmation() throws Exception {
        AppCompatActivity activity = screen();
        File game = activity.getExternalFilesDir(null);
        File gameFile = file(game, "data/gta3.img");
        File mod = file(game, "cleo/trampa.so");
        File outside = file(activity.getFilesDir(), "fuera.so");
        ScanReport report = new ScanReport();
        // One flagged file lies inside the game folder, and the other in the app's internal files
        // folder.
        report.add(new SecurityFinding(Severity.CRITICAL.level(), "BLOCKED_FILE_HASH", mod.getPath(), true));
        report.add(new SecurityFinding(Severity.HIGH.level(), "UNKNOWN_WRITABLE_EXECUTABLE", outside.getPath(), true));

        SecurityDialogs.handleResult(activity, report, true, true);
        AlertDialog ask = dialog();
        // Only the file inside the game folder is listed, as a bullet line with its path relative
        // to that folder.
        assertTrue(message(ask), message(ask).contains("• cleo/trampa.so\n") && !message(ask).contains("fuera.so"));
        click(ask, DialogInterface.BUTTON_POSITIVE);
        settle();

        assertFalse(mod.exists());
        // The outside file and the unflagged game file both survive.
        assertTrue(outside.exists() && gameFile.exists());
        assertFalse(SecurityDialogs.repairRunning.get());
        // The new scan still refuses this build, and files are no longer offered for removal.
        assertTrue(message(dialog()), message(dialog()).contains("no es la oficial"));
        assertEquals("Descargar la app", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
