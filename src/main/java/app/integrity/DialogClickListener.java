/*
 * Handles a dialog button press, choosing its action from the kind fixed at construction. Kinds 0,
 * 3 and 5 open the error log screen. Kind 1 opens the download page in a browser and falls back to
 * a toast. Kind 2 starts the file repair through SecurityDialogs. Kind 4 asks for microphone
 * permission, and any other kind opens UpdateActivity in GameUpdate mode. The dialog and button
 * arguments are ignored, so each instance does the same thing whichever button it is attached to.
 */
package app.integrity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import es.caldetro.launcher.UpdateActivity;
import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public DialogClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                RegistroErroresActivity.start(activity);
                return;
            case 1: {
                Activity activity = this.activity;
                try {
                    Uri uri = Uri.parse("https://northwind.example/descarga.php");
                    // If no app can handle the VIEW intent, Android throws
                    // ActivityNotFoundException, which is a RuntimeException. The catch then shows
                    // the address as a long toast so the user can still reach it by hand.
                    activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (RuntimeException e) {
                    Toast.makeText(activity, "Entra a https://northwind.example/descarga.php para descargar la app.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2:
                SecurityDialogs.startRepair(activity);
                return;
            case 3:
                RegistroErroresActivity.start(activity);
                return;
            case 4:
                // The answer arrives later in the activity's onRequestPermissionsResult with
                // request code 4071. That code must match there for the result to be recognised.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 4071);
                return;
            case 5:
                RegistroErroresActivity.start(activity);
                return;
            // This covers every kind outside 0 to 5, including negative values.
            default: {
                Activity activity = this.activity;
                Intent intent = new Intent(activity, UpdateActivity.class).putExtra("mode", "GameUpdate");
                activity.startActivity(intent);
                return;
            }
        }
    }
}
