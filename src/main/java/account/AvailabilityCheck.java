/*
 * Delayed task that UsernameWatcher posts to run the availability query over the network. It
 * rereads pageIndex when it runs, so only the last pause in a burst of typing reaches the server.
 * It builds the request body, then hands requestServer an AvailabilityCallback that carries the
 * same version.
 */
package account;

import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.util.Iterator;

import org.json.JSONObject;

// Pregunta al servidor si el usuario esta libre, solo si no se ha vuelto a
// escribir desde que se programo; los datos extra se anaden a la peticion.
public final class AvailabilityCheck implements Runnable {
    public final UsernameWatcher watcher;
    public final int version;

    public final String username;
    public final JSONObject extras;
    public final String endpoint;
    public final TextView statusView;
    public final Runnable onDone;

    public AvailabilityCheck(UsernameWatcher watcher, int version, String username,
                      JSONObject extras, String endpoint, TextView statusView,
                      Runnable onDone) {
        this.watcher = watcher;
        this.version = version;
        this.username = username;
        this.extras = extras;
        this.endpoint = endpoint;
        this.statusView = statusView;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        JSONObject extras = this.extras;
        UsernameWatcher watcher = this.watcher;
        CuentaActivity activity = watcher.activity;
        int current = activity.pageIndex;
        int version = this.version;
        if (version != current) {
            return;
        }
        // The extras are copied after usuario, so an extras key named usuario would replace the
        // username.
        JSONObject object = CuentaActivity.buildJson("usuario", username);
        try {
            Iterator<String> it = extras.keys();
            while (it.hasNext()) {
                String next = it.next();
                object.put(next, extras.get(next));
            }
        } catch(Exception ignored) {
        }
        // The callback keeps this version so that edits made while the request is in flight also
        // make the reply stale.
        AvailabilityCallback callback = new AvailabilityCallback(watcher, version, statusView, onDone);
        String endpoint = this.endpoint;
        watcher.activity.requestServer(endpoint, object, null, null, callback);
    }
}
