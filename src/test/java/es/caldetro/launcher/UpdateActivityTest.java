/*
 * Runs UpdateActivity under Robolectric with its UpdateService binding replaced, either by the
 * real service's binder or by a Messenger that records each message code the screen sends, and
 * feeds it replies built as Bundles under decoded keys. The tests follow the screen from the state
 * replies to the download request, through the progress display and the install intent, which
 * first sends the user to the unknown-sources setting, and on to failure dialogs that offer the
 * error log or a retry. Each helper idles the main looper after acting, so handler work has run
 * before the assertions.
 */
package es.caldetro.launcher;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import actions.UpdateState;
import app.updater.ServiceState;

import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J4: the update screen and its exchange with UpdateService. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The message codes the screen has sent to the recording service, in order.
     */
    final List<Integer> sent = new CopyOnWriteArrayList<>();
    ActivityController<UpdateActivity> controller;
    UpdateActivity activity;

    /**
     * The binder is registered before the activity is built, because setup() runs onCreate and the
     * later steps at once. The final idle lets the connection callback and the first messages run.
     */
    void start(android.os.IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), service);
        controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the service so that its replies can be given under the keys the screen reads. */
    void startWithRecorder() {
        start(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        }).getBinder());
    }

    /**
     * pairs alternates a numeric key id, decoded into the Bundle key, with its value, so it must
     * have an even length. Boolean and Long values keep their types; anything else is put as a
     * String. With no pairs, as in reply(9), the Bundle is empty.
     */
    void reply(int what, Object... pairs) throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            // Keys must be passed as long literals (L suffix), or the cast fails.
            String key = decode((Long) pairs[i]);
            Object value = pairs[i + 1];
            if (value instanceof Boolean) data.putBoolean(key, (Boolean) value);
            else if (value instanceof Long) data.putLong(key, (Long) value);
            else data.putString(key, (String) value);
        }
        msg.setData(data);
        activity.replyMessenger.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This does not wait: the dialog must already be showing after the last idle.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() {
        Intent last = null;
        // Keeps the last started intent, implicit ones included.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    @Test
    public void bindsTheServiceWhichRunsANewCheckAndAnswers() throws Exception {
        // The real service, created by Robolectric, supplies the binder, so this test uses the
        // actual exchange.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        start(service.onBind(new Intent(app, UpdateService.class)));
        // Right after start, the screen has no state yet.
        assertEquals(UpdateState.UNKNOWN, activity.state);
        // Up to 200 rounds: a 20 ms sleep so that work off the main thread can proceed, then 50 ms
        // of looper time, until the screen marks its download as running.
        for (int round = 0; round < 200 && !activity.downloadRunning; round++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Message 7 ran the check, whose state replies made the screen ask for the download.
        if (!activity.downloadRunning) fail("no state reply");
        // The service was built outside any controller, so the test destroys it itself.
        service.onDestroy();
    }

    @Test
    public void followsTheRepliesToTheInstallThroughTheFileProvider() throws Exception {
        startWithRecorder();
        reply(4, -65660083957256L, ServiceState.IDLE.name());
        reply(4, -65660083957256L, ServiceState.IDLE.name());
        // After two IDLE state replies, the screen has sent 7 and then 1.
        assertEquals(List.of(7, 1), sent);
        // A downloading state with 200 and 50 under the size keys gives a determinate bar at 25, a
        // percentage: 50 / 200 = 25%. The last string becomes the status text.
        reply(4, -65660083957256L, ServiceState.DOWNLOADING_FILES.name(), -66209839771144L, true,
                -66265674345992L, 200L, -66291444149768L, 50L, -66325803888136L, "f.img (1/2)");
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        assertFalse(bar.isIndeterminate());
        assertEquals(25, bar.getProgress());
        assertEquals("f.img (1/2)", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        // A successful reply to 1 leads the screen to send 2.
        reply(1, -63731643641352L, true);
        assertEquals(List.of(7, 1, 2), sent);

        // The APK's path arrives: installs from this app are first allowed in the settings.
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        reply(2, -64526212591112L, true, -64556277362184L, apk.getAbsolutePath());
        // Accepting the dialog opens the manage-unknown-sources setting for this package, because
        // installs are not allowed yet.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:es.caldetro"), settings.getData());
        // Allowing installs and then resuming stands for the return from the setting; the screen
        // then fires the install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK in filesDir is exposed through the app's FileProvider authority under the files
        // path, with read permission granted on the URI.
        assertEquals("content://es.caldetro.provider/files/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Without a path the screen would go back to the splash, but the path's default is a hidden
        // string, not empty: it is taken for a file, which is missing, and that dialog shows.
        reply(2, -64526212591112L, true);
        // The missing-file dialog is recognized by its decoded positive label, and the screen
        // stays open.
        assertEquals(decode(-69632928706056L), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failuresOfferTheErrorLogOrAnotherTry() throws Exception {
        startWithRecorder();
        // A failed reply to 2 shows a dialog whose negative button opens the error log.
        reply(2, -64526212591112L, false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RegistroErroresActivity.class.getName(), started().getComponent().getClassName());
        // An empty reply 9 shows a dialog with a positive button; after pressing it, the screen
        // has sent exactly 7 and then 1.
        reply(9);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(7, 1), sent);
    }
}
