package actions;

import android.content.DialogInterface;

import es.caldetro.launcher.SplashActivity;
import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

/**
 * Buttons of the splash's dialogs: 3 checks the network again, 4 closes the app, 6 opens the
 * error log and asks for the permissions on return, 7 asks for the permissions.
 */
public final class DialogAction implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public final int kind;

    public DialogAction(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SplashActivity activity = this.activity;
        switch (kind) {
            case 3:
                activity.checkRequirements();
                return;
            case 4:
                activity.finish();
                return;
            case 6:
                activity.needsPermissionCheck = true;
                RegistroErroresActivity.start(activity);
                return;
            default:
                activity.requestRequiredPermissions();
        }
    }
}
