package app.updater;

import android.content.DialogInterface;
import android.content.Intent;

import app.update.UpdateHandler;

import es.caldetro.launcher.SplashActivity;
import es.caldetro.launcher.UpdateActivity;
import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

/**
 * Buttons of the splash's result dialogs: 0 checks again, 1 opens the error log and checks again on
 * return, 2 closes the app, 3 (launcher outdated) and 4 (content pending) go to the update screen.
 */
public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final UpdateHandler handler;
    public final int kind;

    public UpdateDialogListener(UpdateHandler handler, int kind) {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SplashActivity activity = (SplashActivity) handler.target;
        switch (kind) {
            case 0:
                activity.sendMessage(0);
                return;
            case 1:
                activity.needsServiceMessage = true;
                RegistroErroresActivity.start(activity);
                return;
            case 2:
                activity.finish();
                return;
            default:
                activity.startActivity(new Intent(activity, UpdateActivity.class));
                activity.finish();
        }
    }
}
