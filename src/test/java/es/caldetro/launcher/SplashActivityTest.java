/*
 * Drives SplashActivity under Robolectric from the package's launch intent and checks, through the
 * main looper, what it shows and starts: the permission request with code 1337, a rationale dialog
 * when permissions were refused before, a pending crash report offered first, the GPU type picked
 * from GL strings, and the bound-service exchange that leads to the update or main screen. The
 * helpers share one pattern: await idles the main looper in 50 ms steps until a supplier yields
 * non-null, dialog waits for the latest showing AlertDialog with a given positive label, click
 * presses a button and idles, and reply posts a Bundle to the splash's reply Messenger.
 * BackupUtils.state is static, so it is saved when the test instance is built and restored after
 * each test.
 */
package es.caldetro.launcher;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.backup.BackupUtils;
import app.backup.GpuType;
import app.update.PermissionDialogListener;
import app.update.UpdateManifest;
import app.updater.ServiceState;
import app.updater.UpdateResult;

import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.microedition.khronos.opengles.GL10;

import pub.devrel.easypermissions.EasyPermissions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J2: the splash, started as Android's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The Robolectric application, whose package manager supplies the launch intent and the
     * permission-rationale settings.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 builds a new instance for each test method, so this holds the value from before that
     * test, and restoreGpu puts it back after the GL test changes it.
     */
    final GpuType gpu = BackupUtils.state;

    @After
    public void restoreGpu() {
        BackupUtils.state = gpu;
    }

    /**
     * Builds the splash with the intent a launcher would send and runs it from create through
     * resume with setup(). The controller is returned so that a test can pause and resume it
     * later.
     */
    ActivityController<SplashActivity> start() {
        return Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Runs the main looper until the startup thread's work (or a reply) has produced a value. */
    static <T> T await(Supplier<T> value) throws Exception {
        // Up to 200 rounds of 50 ms looper time plus a 20 ms real sleep: about 10 s of looper time
        // and 4 s of wall time. The sleep lets work on other threads move on, since idling only
        // runs main-looper work.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("timed out");
        return null;
    }

    /**
     * The expected positive-button label is looked up from its numeric id with decode, then
     * matched as below.
     */
    static AlertDialog dialog(long positiveId) throws Exception {
        return dialog(decode(positiveId));
    }

    static AlertDialog dialog(String positive) throws Exception {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog whose positive text equals the label is returned.
            // Anything else yields null, so await keeps polling.
            return dialog instanceof AlertDialog && dialog.isShowing() && positive
                    .equals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())
                    ? (AlertDialog) dialog : null;
        });
    }

    @Test
    public void startAsksForThePermissionsThenChecksTheNetwork() throws Exception {
        // The permission request can come after startup work, so it is awaited rather than read at
        // once.
        SplashActivity splash = start().get();
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(splash).getLastRequestedPermission());
        // 1337 is the request code the splash uses; the rationale and crash-report tests expect
        // the same number.
        assertEquals(1337, request.requestCode);
        assertArrayEquals(SplashActivity.REQUIRED_PERMISSIONS, request.requestedPermissions);

        // Denied or not, the start goes on to the network check. The connectivity service's name is a
        // hidden string, so no network is seen and the non-cancelable no-network dialog shows.
        splash.onRequestPermissionsResult(1337, request.requestedPermissions, new int[] {-1, -1});
        // The -1 results passed above are PackageManager.PERMISSION_DENIED for both permissions.
        // The dialog is found by its decoded positive label.
        AlertDialog noNetwork = dialog(-44434355580424L);
        assertFalse(shadowOf(noNetwork).isCancelable());
        click(noNetwork, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button runs the check again, which shows a fresh dialog with the
        // same label rather than the old instance.
        assertNotSame(noNetwork, dialog(-44434355580424L));
        // The negative button of that second dialog ends the splash.
        click(dialog(-44434355580424L), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionsAreExplainedBeforeTheyAreAskedAgain() throws Exception {
        // Every required permission is marked as needing a rationale, so the start shows the
        // explanation instead of requesting.
        for (String permission : SplashActivity.REQUIRED_PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        SplashActivity splash = start().get();
        // The rationale dialog is recognized by its positive label, the platform's OK string.
        AlertDialog rationale = dialog(app.getString(android.R.string.ok));
        assertEquals(decode(-44000563883528L),
                ((android.widget.TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // No request has been made yet; it waits for the rationale's answer.
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());

        // Its cancel button tells the callback that the permissions were denied.
        List<Object> denied = new ArrayList<>();
        // The listener is built by hand from the arguments of the fragment tagged
        // RationaleDialogFragmentCompat and given a recording callback, so the report that a
        // cancel makes can be seen.
        PermissionDialogListener cancel = new PermissionDialogListener();
        cancel.params = new UpdateManifest(splash.getSupportFragmentManager()
                .findFragmentByTag("RationaleDialogFragmentCompat").getArguments());
        cancel.listener = new EasyPermissions.PermissionCallbacks() {
            @Override public void onPermissionsGranted(int requestCode, List<String> perms) {}
            // Records the request code and then the list, which makes the two-element list
            // compared below.
            @Override public void onPermissionsDenied(int requestCode, List<String> perms) { denied.add(requestCode); denied.add(perms); }
            @Override public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {}
        };
        cancel.onClick(rationale, DialogInterface.BUTTON_NEGATIVE);
        // Expected: request code 1337 followed by the required permissions in their declared
        // order.
        assertEquals(List.of(1337, Arrays.asList(SplashActivity.REQUIRED_PERMISSIONS)), denied);

        // The positive button goes on to the actual request, with code 1337.
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1337, shadowOf(splash).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pendingCrashReportIsOfferedBeforeThePermissions() throws Exception {
        // A report file is placed under the external files directory. Its name is a decoded
        // prefix, the number 1 and a decoded suffix.
        File exits = new File(app.getExternalFilesDir(null), decode(-30402697424392L));
        exits.mkdirs();
        Files.write(new File(exits, decode(-36166543535624L) + "1" + decode(-36200903273992L)).toPath(),
                "x=1\n".getBytes());
        ActivityController<SplashActivity> controller = start();
        SplashActivity splash = controller.get();
        // The crash dialog shows before any permission request and cannot be dismissed with back.
        AlertDialog crash = dialog(-48527459413512L);
        assertFalse(shadowOf(crash).isCancelable());
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());

        // "Open the error log": the permissions are asked for when the splash is back in front.
        click(crash, DialogInterface.BUTTON_POSITIVE);
        assertEquals(RegistroErroresActivity.class.getName(), started(splash).getComponent().getClassName());
        // Pausing and resuming stands for coming back from the error log; the request is made only
        // then.
        controller.pause().resume();
        assertEquals(1337, shadowOf(splash).getLastRequestedPermission().requestCode);
    }

    @Test
    public void glStringsChooseTheGpuTypeAndHideTheSurface() throws Exception {
        SplashActivity splash = start().get();
        // A dynamic proxy plays GL10. glGetString returns a list containing the S3TC extension for
        // GL_EXTENSIONS and "Renderer" for any other name, and every other call returns 0.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> !method.getName().equals("glGetString") ? 0
                        : (int) args[0] == GL10.GL_EXTENSIONS ? "GL_OES_x GL_EXT_texture_compression_s3tc" : "Renderer");
        // Called directly with a null EGL config. The main looper is idled afterwards so that any
        // work the callback posts has run before the checks.
        splash.onSurfaceCreated(gl, null);
        shadowOf(Looper.getMainLooper()).idle();
        // An extension list that contains GL_EXT_texture_compression_s3tc leads to DXT. DXT is
        // kept both in the static state and in the samp_settings preferences under gpu_type.
        assertEquals(GpuType.DXT, BackupUtils.state);
        assertEquals("DXT", app.getSharedPreferences("samp_settings", 0).getString("gpu_type", null));
        // Once the type is chosen, the GL view is hidden.
        assertEquals(View.GONE, splash.glView.getVisibility());
    }

    @Test
    public void navigationBindsTheServiceAndFollowsItsReplies() throws Exception {
        // Records, in arrival order, the what codes that the splash sends to the fake service.
        List<Integer> sent = new CopyOnWriteArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        });
        // Robolectric hands this binder to any bindService for UpdateService, so the splash talks
        // to the recording Messenger.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), service.getBinder());
        SplashActivity splash = start().get();
        // Waiting for the permission request makes sure startup has got past it before navigation
        // is scheduled by hand.
        await(() -> shadowOf(splash).getLastRequestedPermission());

        // What follows the network check, which the hidden connectivity service's name stops here.
        splash.scheduleNavigation();
        // After 799 ms nothing has been sent, so the first message goes out after a longer delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        assertTrue(sent.isEmpty());
        // Message 0 is the first one the splash sends to the bound service.
        assertEquals(Integer.valueOf(0), await(() -> sent.isEmpty() ? null : sent.get(0)));

        // The service's replies, under the keys that the splash reads (the service writes its own
        // hidden keys, which differ, so here every state reads as IDLE and every result as NONE).
        reply(splash, 4, decode(-42024878927368L), ServiceState.CHECKING.name());
        reply(splash, 4, decode(-42024878927368L), ServiceState.IDLE.name());
        // After these two state replies the splash has sent 4 and 5 besides the first 0.
        assertEquals(List.of(0, 4, 5), sent);
        reply(splash, 5, decode(-42059238665736L), UpdateResult.NONE.name());
        // A NONE result shows a dialog, and its positive button sends 0 again as a fourth message.
        click(dialog(-42849512648200L), DialogInterface.BUTTON_POSITIVE);
        // await returns once the fourth message has been recorded.
        await(() -> sent.size() == 4 ? sent : null);
        assertEquals(Integer.valueOf(0), sent.get(3));

        reply(splash, 5, decode(-42059238665736L), UpdateResult.UPDATE_AVAILABLE.name());
        // UPDATE_AVAILABLE shows a different dialog; accepting it starts UpdateActivity and
        // finishes the splash.
        click(dialog(-43755750747656L), DialogInterface.BUTTON_POSITIVE);
        assertEquals(UpdateActivity.class.getName(), started(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A fresh splash for the UP_TO_DATE case, which goes straight to MainActivity with no
        // dialog.
        SplashActivity second = start().get();
        reply(second, 5, decode(-42059238665736L), UpdateResult.UP_TO_DATE.name());
        Intent main = started(second);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Both the extra's key and its expected value are decoded from numeric ids.
        assertEquals(decode(-44846672440840L), main.getStringExtra(decode(-44795132833288L)));
        assertTrue(second.isFinishing());
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The idle lets the click handling that the dialog posts to the main looper run before the
        // test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last activity that the splash started (permission prompts aside). */
    static Intent started(SplashActivity splash) {
        Intent last = null;
        // Drains the queue of started intents and skips those without a component, such as the
        // permission prompt's, so the last explicit start is returned. Returns null if there was
        // none.
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) last = next;
        }
        return last;
    }

    static void reply(SplashActivity splash, int what, String key, String value) throws Exception {
        // The data carries one string under the given key.
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString(key, value);
        msg.setData(data);
        // Sent straight to the splash's own reply Messenger, as if the service had answered. The
        // idle then runs the splash's handler.
        splash.replyMessenger.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
