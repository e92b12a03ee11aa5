/*
 * Shows update progress and installs a downloaded APK with the help of a bound update service.
 * onCreate keeps the screen on, shows an indeterminate bar, parses an UpdateState from the intent
 * and binds the service through ServiceBinder kind 2. Messages go out through sendMessage with
 * replyTo set, and replies arrive at replyHandler. installApk reports a missing file, parks the
 * path until installs from unknown sources are allowed, or hands the file to LauncherUtils.
 * onResume retries a parked install once that permission is in place.
 */
package es.caldetro.launcher;

import androidx.appcompat.app.AlertDialog;

import app.update.UpdateHandler;

import connection.ServiceBinder;

import app.crash.CrashLogger;

import actions.SettingsDialogAction;
import actions.UpdateState;

import app.strings.StringDecoder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.textview.MaterialTextView;

import app.backup.BackupUtils;
import app.backup.LauncherUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class UpdateActivity extends AppCompatActivity {
    // Percentage of part in total, clamped to [0, 100] for ProgressBar.setProgress.
    public static int percentOf(long part, long total) {
        // Example: part 50 of total 200 gives 25, and part 300 of 200 is clamped to 200 and gives
        // 100. A negative part gives 0, and a total of 0 or less returns 0 before any division.
        if (total <= 0) return 0;
        double pct = 100.0 * Math.max(0L, Math.min(part, total)) / (double) total;
        // Guards the cast against a non-finite value; Math.round then rounds half up, so 1 of 3
        // gives 33.
        if (!Double.isFinite(pct)) return 0;
        return (int) Math.max(0, Math.min(100, Math.round(pct)));
    }

    public static final int STATE_IDLE = 0;
    /**
     * Both are created with the activity, so sendMessage can put replyMessenger into every message
     * and the service's replies reach replyHandler.
     */
    public final UpdateHandler replyHandler = new UpdateHandler(this);
    public final Messenger replyMessenger = new Messenger(replyHandler);
    public Messenger serviceMessenger;
    public UpdateState state = UpdateState.IDLE;
    public boolean downloadRunning;
    public boolean serviceBound;
    public long lastBackPressTime = 0L;
    /**
     * Set together with pendingApkPath when installs from unknown sources are blocked; onResume
     * needs both before it retries.
     */
    public boolean installPending;
    // Path of the APK waiting for user to enable "Install from unknown sources".
    // Consumed in onResume once installs are allowed.
    public String pendingApkPath = StringDecoder.decode(-68490467405320L);
    public final ServiceBinder serviceConnection = new ServiceBinder(2, this);

    /**
     * Each call resets the three text views to fixed strings and switches the bar's mode. Only in
     * determinate mode are max and progress set, with progress from percentOf on a 0..100 scale.
     */
    public final void updateProgress(boolean determinate, long total, long current) {
        ProgressBar bar = findViewById(R.id.progress_bar);
        ((MaterialTextView) findViewById(R.id.progress_percentage)).setText(StringDecoder.decode(-69259266551304L));
        ((MaterialTextView) findViewById(R.id.progress_mb)).setText(StringDecoder.decode(-69263561518600L));
        ((MaterialTextView) findViewById(R.id.status_text)).setText(StringDecoder.decode(-69267856485896L));
        bar.setIndeterminate(!determinate);
        if (determinate) {
            bar.setMax(100);
            bar.setProgress(percentOf(current, total));
        }
    }

    public final void installApk(File apk) {
        // A missing or non-regular file shows an error dialog with a plain OK and does nothing
        // more.
        if (!apk.isFile()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = StringDecoder.decode(-69272151453192L);
            builder.setTitle(title);
            builder.setMessage(StringDecoder.decode(-69370935701000L));
            builder.setPositiveButton(StringDecoder.decode(-69632928706056L), null);
            builder.show();
            return;
        }
        // From API 26 on, installing needs the unknown-sources permission for this app. Without it
        // the path is kept, the dialog's SettingsDialogAction kinds 1 and 2 take over, and
        // onResume retries on return.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            pendingApkPath = apk.getAbsolutePath();
            installPending = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = StringDecoder.decode(-70307238571528L);
            builder.setTitle(title);
            builder.setMessage(StringDecoder.decode(-70479037263368L));
            builder.setPositiveButton(StringDecoder.decode(-71187706867208L), new SettingsDialogAction(this, 1));
            builder.setNegativeButton(StringDecoder.decode(-71247836409352L), new SettingsDialogAction(this, 2));
            builder.show();
            return;
        }
        // The pending state is cleared before installing, so a later onResume does not retry the
        // same file.
        installPending = false;
        // Clear the pending install path.
        pendingApkPath = StringDecoder.decode(-69645813607944L);
        try {
            LauncherUtils.installApk(this, apk);
        } catch (Exception e) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-69650108575240L), StringDecoder.decode(-69710238117384L), e);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = StringDecoder.decode(-69890626743816L);
            builder.setTitle(title);
            builder.setMessage(StringDecoder.decode(-69998000926216L));
            builder.setPositiveButton(StringDecoder.decode(-70294353669640L), null);
            builder.show();
        }
    }

    public final boolean sendMessage(int msgId) {
        Messenger messenger = serviceMessenger;
        // Returns false with no binding or messenger, and also when the send throws
        // RemoteException.
        if (!serviceBound || messenger == null) return false;
        Message message = Message.obtain(null, msgId);
        message.replyTo = replyMessenger;
        try {
            messenger.send(message);
            return true;
        } catch (RemoteException e) {
            StringDecoder.decode(-68975798709768L);
            StringDecoder.decode(-69040223219208L);
            return false;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);
        // Keeps the screen on while this window is visible during the update.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts with an indeterminate bar; the two zero values are not used in that mode.
        updateProgress(false, 0L, 0L);
        ((MaterialTextView) findViewById(R.id.status_message)).setText(StringDecoder.decode(-68494762372616L));
        MaterialTextView headerTitle = findViewById(R.id.header_title);
        headerTitle.setText(BackupUtils.headerText);

        String stateName = getIntent().getStringExtra(StringDecoder.decode(-68546301980168L));
        // A missing or unrecognised state name becomes UNKNOWN instead of throwing. With UNKNOWN
        // the service is asked for a new check (message 7) once it is bound (ServiceBinder kind 2).
        try {
            state = stateName != null ? UpdateState.valueOf(stateName) : UpdateState.UNKNOWN;
        } catch (IllegalArgumentException e) {
            state = UpdateState.UNKNOWN;
        }

        // If binding fails, serviceBound stays false and a non-cancelable dialog appears whose
        // only action is SettingsDialogAction kind 0.
        if (serviceMessenger == null) {
            serviceBound = bindService(new Intent(this, UpdateService.class), serviceConnection, BIND_AUTO_CREATE);
            if (!serviceBound) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String title = StringDecoder.decode(-68567776816648L);
                builder.setTitle(title);
                builder.setMessage(StringDecoder.decode(-68688035900936L));
                builder.setPositiveButton(StringDecoder.decode(-68950028905992L), new SettingsDialogAction(this, 0));
                builder.setCancelable(false);
                builder.show();
            }
        } else if (state == UpdateState.UNKNOWN) {
            sendMessage(7);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A retry needs the pending flag, a non-empty path and install permission; below API 26
        // the permission part always holds.
        if (installPending && !this.pendingApkPath.isEmpty()
                && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())) {
            String pending = this.pendingApkPath;
            // Cleared before calling installApk, which sets the pending state again if the
            // permission has been withdrawn.
            installPending = false;
            this.pendingApkPath = StringDecoder.decode(-71286491115016L);
            installApk(new File(pending));
        }
    }

    @Override
    public final void onBackPressed() {
        long now = System.currentTimeMillis();
        // Same double-press rule as the splash screen: a second press within 2000 ms of the last
        // toast closes the screen.
        if (now - lastBackPressTime > 2000L) {
            Toast.makeText(this, StringDecoder.decode(-71290786082312L), Toast.LENGTH_LONG).show();
            lastBackPressTime = now;
        } else {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // Dropping queued replies keeps them from being handled after destroy. An
        // IllegalArgumentException from unbindService for an unregistered connection is ignored.
        replyHandler.removeCallbacksAndMessages(null);
        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            serviceBound = false;
        }
        serviceMessenger = null;
        super.onDestroy();
    }
}
