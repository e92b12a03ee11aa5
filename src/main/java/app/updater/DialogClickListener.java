package app.updater;

import android.content.DialogInterface;

import app.update.UpdateHandler;

import es.caldetro.launcher.UpdateActivity;
import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

/**
 * Buttons of the update screen's dialogs: 0 opens the error log, 1 asks the service again for the
 * files left over, 2 leaves the update screen.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final UpdateHandler handler;
    public final int kind;

    public DialogClickListener(UpdateHandler handler, int kind) {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateActivity activity = (UpdateActivity) handler.target;
        switch (kind) {
            case 0:
                RegistroErroresActivity.start(activity);
                return;
            case 1:
                activity.sendMessage(1);
                return;
            default:
                activity.finish();
        }
    }
}
