/*
 * Handles the server's reply to a username availability query. It compares its version with the
 * activity's pageIndex, which UsernameWatcher bumps on every edit, and drops replies that belong
 * to an older edit. A current reply stores the verdict as a Boolean tag on the status view, sets
 * its color and text, and then runs onDone.
 */
package account;

import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

import org.json.JSONObject;

import messages.ErrorMessages;

// Muestra la respuesta de `disponible`; se ignora si el usuario volvio a
// escribir despues de la consulta.
public final class AvailabilityCallback implements JsonCallback {
    public final UsernameWatcher watcher;
    public final int version;

    public final TextView statusView;
    public final Runnable onDone;

    public AvailabilityCallback(UsernameWatcher watcher, int version,
                         TextView statusView, Runnable onDone) {
        this.watcher = watcher;
        this.version = version;
        this.statusView = statusView;
        this.onDone = onDone;
    }

    @Override
    public final void onResponse(JSONObject returned) {
        CuentaActivity activity = this.watcher.activity;
        int current = activity.pageIndex;
        int version = this.version;
        // Example: a check scheduled at version 5, followed by one more keystroke that makes
        // pageIndex 6, returns here without touching the view.
        if (version != current) {
            return;
        }
        // A name counts as available only when the response succeeds and carries a data object
        // whose disponible is true. A missing data object counts as taken.
        boolean ok = CuentaActivity.isSuccess(returned)
                && returned.optJSONObject("data") != null
                && returned.optJSONObject("data").optBoolean("disponible");
        Boolean okFlag = ok;
        TextView statusView = this.statusView;
        // The tag carries the verdict for code that reads it later; ButtonStateUpdater, for
        // instance, accepts only Boolean.TRUE.
        statusView.setTag(okFlag);
        statusView.setTextColor(activity.color(ok ? 2131034988 : 2131034996));
        String msg;
        if (CuentaActivity.isSuccess(returned)) {
            String okMsg = ok ? "Disponible" : "Ese usuario ya existe";
            msg = okMsg;
        } else {
            msg = ErrorMessages.messageFor(returned);
        }
        statusView.setText(msg);
        this.onDone.run();
    }
}
