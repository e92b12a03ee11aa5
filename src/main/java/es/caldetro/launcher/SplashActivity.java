/*
 * Runs the startup screen and chains its checks. onCreate sets a GLSurfaceView with this activity
 * as renderer and starts a background thread (ActivityTask kind 0). On the GL thread,
 * onSurfaceCreated stores GPU renderer, vendor, version and type in preferences, then posts
 * ActivityTask kind 1 to the UI thread. requestRequiredPermissions leads to checkRequirements,
 * either directly or through onRequestPermissionsResult for code 1337. checkRequirements needs a
 * network connection before scheduleNavigation posts ActivityTask kind 2 after 800 ms. A bound
 * service is reached through serviceMessenger, and its replies come back through replyMessenger to
 * an UpdateHandler.
 */
package es.caldetro.launcher;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import connection.ServiceBinder;

import app.strings.StringDecoder;

import pub.devrel.easypermissions.EasyPermissions;

import app.permission.ActivityPermissionHost;
import app.permission.PermissionHost;

import app.backup.BackupUtils;
import app.backup.LauncherUtils;

import app.update.UpdateHandler;

import app.crash.CrashLogger;

import actions.ActivityTask;
import actions.DialogAction;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.android.material.textview.MaterialTextView;

import androidx.appcompat.app.AppCompatActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import java.util.List;

public class SplashActivity extends AppCompatActivity implements GLSurfaceView.Renderer, EasyPermissions.PermissionCallbacks {

    /**
     * Checked in order by requestRequiredPermissions; clones of the array are what get handed on.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            StringDecoder.decode(-48634833595912L), StringDecoder.decode(-48815222222344L)};
    /**
     * One-shot flags consumed by onResume. If both are set, the permission check runs first and
     * the service message waits for the next resume.
     */
    public boolean needsServiceMessage;
    public boolean needsPermissionCheck;
    /**
     * Keeps scheduleNavigation from posting twice; cleared in onDestroy.
     */
    public boolean navigationScheduled;
    public int startupStep;
    public boolean serviceBound;
    public Messenger serviceMessenger;
    /**
     * Main-looper handler for the delayed navigation; onDestroy drops all its pending callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Binder kind 1, passed to unbindService in onDestroy while serviceBound is set.
     */
    public final ServiceBinder serviceConnection = new ServiceBinder(1, this);
    public UpdateHandler replyHandler;
    public Messenger replyMessenger;
    /**
     * Starting at 0 puts the first back press in the toast branch, since the wall clock is far
     * above 2000 ms.
     */
    public long lastBackPressTime = 0L;
    public GLSurfaceView glView;

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_splash);
        // Crea los directorios externos de la app.
        getExternalFilesDir(null);
        getObbDir();
        getExternalMediaDirs();
        MaterialTextView headerTitle = findViewById(R.id.header_title);
        headerTitle.setText(BackupUtils.headerText);

        // sendMessage puts replyMessenger into every outgoing message, so replies from the service
        // are handled by this UpdateHandler.
        replyHandler = new UpdateHandler(this);
        replyMessenger = new Messenger(replyHandler);
        glView = findViewById(R.id.gl_surface);
        // Setting the renderer starts the GL thread, which calls onSurfaceCreated once the surface
        // exists.
        glView.setRenderer(this);

        Toast.makeText(this, StringDecoder.decode(-43828765191688L), Toast.LENGTH_SHORT).show();

        // The task runs off the UI thread, on a thread with the given name.
        new Thread(new ActivityTask(this, 0), StringDecoder.decode(-43927549439496L)).start();
    }

    /**
     * Finds the first missing required permission and then handles the whole set through an
     * ActivityPermissionHost. If none is missing, it goes straight to checkRequirements.
     */
    public final void requestRequiredPermissions() {
        if (isFinishing() || isDestroyed()) return;
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                String rationale    = StringDecoder.decode(-44000563883528L);
                PermissionHost fl   = new ActivityPermissionHost(this, 1);
                String positive     = fl.getActivityContext().getString(android.R.string.ok);
                String negative     = fl.getActivityContext().getString(android.R.string.cancel);
                String[] perms      = REQUIRED_PERMISSIONS.clone();
                String[] toCheck    = perms.clone();
                Context ctx         = fl.getActivityContext();
                // ctx comes from the host wrapper, so this check guards the wrapper rather than
                // this activity.
                if (ctx == null) throw new IllegalArgumentException("Can't check permissions for null context");
                boolean allGranted  = true;
                // Rechecks every permission. If all are granted by now, a granted result for code
                // 1337 goes to EasyPermissions directly, with no system prompt.
                for (String p : toCheck) { if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; } }
                if (allGranted) {
                    String[] r = perms.clone();
                    int[]   gr = new int[r.length];
                    for (int i = 0; i < r.length; i++) gr[i] = PackageManager.PERMISSION_GRANTED;
                    EasyPermissions.onRequestPermissionsResult(1337, r, gr, (Activity) fl.host);
                } else {
                    String[] flat = perms.clone();
                    boolean rationaleNeeded = false;
                    for (String p : flat) {
                        // A rationale is shown first if any permission calls for one; otherwise
                        // the system request goes out with code 1337, and its result reaches
                        // onRequestPermissionsResult.
                        if (fl.shouldShowRationale(p)) { rationaleNeeded = true; break; }
                    }
                    if (rationaleNeeded) fl.showRationale(rationale, positive, negative, -1, flat);
                    else fl.requestPermissions(1337, flat);
                }
                // Returning here keeps checkRequirements from running before the permission result
                // arrives; only a full grant on entry reaches it below.
                return;
            }
        }

        checkRequirements();
    }

    /**
     * Sends msgId to the bound service with replyTo set. Returns false when there is no binding or
     * messenger, or when the send throws RemoteException, as it does once the service process has
     * died.
     */
    public final boolean sendMessage(int msgId) {
        Messenger messenger = serviceMessenger;
        if (!serviceBound || messenger == null) {
            return false;
        }

        Message message = Message.obtain(null, msgId);
        message.replyTo = replyMessenger;
        try {
            messenger.send(message);
            return true;
        } catch (RemoteException e) {
            StringDecoder.decode(-45658421259784L);
            StringDecoder.decode(-45722845769224L);
            return false;
        }
    }

    /**
     * Goes on only with a network connection. Without one, a non-cancelable dialog with
     * DialogAction kinds 3 and 4 is the only way forward, and the flow stops here.
     */
    public final void checkRequirements() {
        if (isFinishing() || isDestroyed()) return;

        if (!BackupUtils.isNetworkAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = StringDecoder.decode(-44133707869704L);
            builder.setTitle(title);
            builder.setMessage(StringDecoder.decode(-44245377019400L));
            builder.setPositiveButton(StringDecoder.decode(-44434355580424L), new DialogAction(this, 3));
            builder.setNegativeButton(StringDecoder.decode(-44460125384200L), new DialogAction(this, 4));
            builder.setCancelable(false);
            builder.show();
            return;
        }

        // The stored string is compared with a fixed value and overwritten when they differ. apply
        // writes in the background, so navigation does not wait for the disk.
        if (!StringDecoder.decode(-44515959959048L).equals(getSharedPreferences(StringDecoder.decode(-44537434795528L), MODE_PRIVATE)
                .getString(StringDecoder.decode(-44597564337672L), StringDecoder.decode(-44644808977928L)))) {
            getSharedPreferences(StringDecoder.decode(-44666283814408L), MODE_PRIVATE).edit()
                    .putString(StringDecoder.decode(-44726413356552L), StringDecoder.decode(-44773657996808L)).apply();
        }

        scheduleNavigation();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (needsPermissionCheck) {
            needsPermissionCheck = false;
            requestRequiredPermissions();
        } else if (needsServiceMessage) {
            needsServiceMessage = false;
            sendMessage(0);
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded before the code filter, so the EasyPermissions callbacks run for every request
        // code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (requestCode != 1337) return;
        // A result can arrive while the activity is finishing, so the flow stops there.
        if (isFinishing() || isDestroyed()) return;
        // Continues the startup flow whether or not the permissions were granted.
        checkRequirements();
    }

    @Override
    public final void onDestroy() {
        // Removing pending callbacks keeps a scheduled navigation from running on a destroyed
        // activity.
        mainHandler.removeCallbacksAndMessages(null);
        navigationScheduled = false;
        if (serviceBound) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered; it is ignored so destruction completes.
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            serviceBound = false;
        }
        serviceMessenger = null;
        super.onDestroy();
    }

    /**
     * Posts navigation 800 ms later. Nothing is posted while a service binding is active, while
     * the activity is closing, or while navigationScheduled is set.
     */
    public final void scheduleNavigation() {
        if (isFinishing() || isDestroyed() || serviceBound || navigationScheduled) return;
        navigationScheduled = true;
        mainHandler.postDelayed(new ActivityTask(this, 2), 800L);
    }

    /**
     * Runs on the GL thread. The GL strings go through CrashLogger.sanitize before being stored in
     * preferences of the application context.
     */
    @Override public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String renderer = gl.glGetString(GL10.GL_RENDERER);
        StringDecoder.decode(-45138730216968L);
        StringDecoder.decode(-45203154726408L);
        String vendor = gl.glGetString(GL10.GL_VENDOR);
        String version = gl.glGetString(GL10.GL_VERSION);
        getApplicationContext().getSharedPreferences(StringDecoder.decode(-33039807344136L), MODE_PRIVATE).edit()
                .putString(StringDecoder.decode(-33108526820872L), CrashLogger.sanitize(renderer))
                .putString(StringDecoder.decode(-33181541264904L), CrashLogger.sanitize(vendor))
                .putString(StringDecoder.decode(-33245965774344L), CrashLogger.sanitize(version))
                .apply();
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // A null extension list is replaced before GPU type detection, so detectGpuType gets a
        // string rather than null.
        if (extensions == null) extensions = StringDecoder.decode(-45250399366664L);
        StringDecoder.decode(-45254694333960L);
        StringDecoder.decode(-45319118843400L);
        LauncherUtils.saveGpuType(this, LauncherUtils.detectGpuType(extensions));
        StringDecoder.decode(-45417903091208L);
        StringDecoder.decode(-45482327600648L);
        BackupUtils.state.name();
        if (gl.glGetError() != 0) {
            StringDecoder.decode(-45529572240904L);
            StringDecoder.decode(-45593996750344L);
        }
        // Posted with runOnUiThread because this method runs on the GL thread, not the UI thread.
        runOnUiThread(new ActivityTask(this, 1));
    }

    /**
     * Both callbacks also run for the results that onRequestPermissionsResult hands to
     * EasyPermissions. The startup flow goes on from there, granted or not, so they add nothing.
     */
    @Override public final void onPermissionsGranted(int requestCode, List<String> perms) {}

    @Override public final void onPermissionsDenied(int requestCode, List<String> perms) {}

    /**
     * Only surface creation is used; nothing is drawn, so size changes and frames are ignored.
     */
    @Override public final void onSurfaceChanged(GL10 gl, int width, int height) {}

    @Override public final void onDrawFrame(GL10 gl) {}

    @Override
    public final void onBackPressed() {
        // Two presses within 2000 ms close the screen. Example: presses at 10000 and 11500 ms
        // differ by 1500, so the second finishes; a second press at 12500 would differ by 2500 and
        // only show the toast again.
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > 2000L) {
            // First back press — show toast, don't exit.
            Toast.makeText(this, StringDecoder.decode(-45941889101320L), Toast.LENGTH_LONG).show();
            lastBackPressTime = now;
        } else {
            // Second back press within the interval — close the splash.
            finish();
        }
    }
}
