/*
 * Puts the security check behind the RECORD_AUDIO permission. Without the permission, a dialog
 * explains the requirement, and its Continuar button gets a DialogClickListener with action 4.
 * With the permission, a GameLaunchTask with argument 1 runs on a single-thread executor.
 * micRunning makes sure only one check is started while the flag is set.
 */
package app.integrity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.launch.GameLaunchTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Exige el permiso de micrófono antes de lanzar la revisión de seguridad.
 */
public abstract class VoiceChatGuard {

    public static void requireVoicePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Chat de voz");
            builder.setMessage("En Ciudad Norte el chat de voz es obligatorio. Solo se transmite mientras mantienes presionado el botón del micrófono en el juego.\n\nPara entrar, permite el uso del micrófono.");
            builder.setPositiveButton("Continuar", new DialogClickListener(activity, 4));
            builder.setNegativeButton("Ahora no", null);
            builder.show();
        } else {
            // Nothing in this method clears micRunning. A call while it is true shows a toast and
            // returns without starting a task.
            if (!micRunning.compareAndSet(false, true)) {
                Toast.makeText(activity, "La revisión de seguridad ya está en marcha…", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(activity, "Revisando la seguridad…", Toast.LENGTH_SHORT).show();
            executor.execute(new GameLaunchTask(activity, 1));
        }
    }

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean micRunning = new AtomicBoolean(false);

}
