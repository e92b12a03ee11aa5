/*
 * Checks the error log screen end to end: a report file is written where the screen reads reports,
 * the screen is started from the application, its text is awaited and checked, and then clearing
 * through the confirmation dialog deletes the file and removes its text. settle() keeps the test
 * in step with the screen, which does its file work on its own executor and posts the results to
 * the main thread.
 */
package es.caldetro.launcher.diagnostico;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.crash.CrashLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J14: the error log screen builds its report off the UI thread, shows it, and clears the reports. */
@RunWith(RobolectricTestRunner.class)
public class RegistroErroresActivityTest {

    /**
     * Waits up to ten seconds for a no-op task on the screen's executor, then drains the main
     * looper so anything posted back reaches the views.
     */
    static void settle(RegistroErroresActivity activity) throws Exception {
        activity.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportShowsDeviceAndCrashReportsAndClearRemovesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A report file where the screen lists them (the names its own reader uses).
        File reports = new File(CrashLogger.getLogDir(app), decode(-32013310160392L));
        assertTrue(reports.mkdirs());
        File report = new File(reports, "1700000000000-prueba" + decode(-36145068699144L));
        Files.write(report.toPath(), "Excepcion de prueba en el juego".getBytes(StandardCharsets.UTF_8));

        RegistroErroresActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RegistroErroresActivity.class.getName(), intent.getComponent().getClassName());
        // Started from an application context, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<RegistroErroresActivity> controller =
                Robolectric.buildActivity(RegistroErroresActivity.class, intent).setup();
        RegistroErroresActivity activity = controller.get();
        settle(activity);

        String shown = activity.logText.getText().toString();
        // The shown text is also kept in activity.label.
        assertEquals(shown, activity.label);
        assertTrue(shown, shown.contains(Build.MODEL) && shown.contains("Excepcion de prueba en el juego"));

        // Clicking this view opens the confirmation dialog; the file still exists until the
        // positive button is pressed.
        activity.findViewById(2131296821).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(report.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deletion and the rebuilt report run on the executor, so the test waits again before
        // checking.
        settle(activity);
        assertFalse(report.exists());
        assertFalse(activity.logText.getText().toString().contains("Excepcion de prueba en el juego"));

        // This view's click finishes the screen.
        activity.findViewById(2131296826).performClick();
        assertTrue(activity.isFinishing());
    }
}
