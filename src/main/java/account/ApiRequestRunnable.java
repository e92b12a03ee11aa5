/*
 * Runs one account API request and delivers its result to the main thread. requestApi blocks, so
 * run must execute off the main thread. The reply, or a failure object built here, is posted
 * through mainHandler as a ResponseDelivery in mode 1 for the callback.
 */
package account;

import android.view.View;

import app.callbacks.ResponseDelivery;
import es.caldetro.launcher.cuenta.CuentaActivity;

import org.json.JSONObject;

public final class ApiRequestRunnable implements Runnable {
    public final CuentaActivity activity;
    public final String path;
    public final JSONObject body;
    public final View anchor;
    public final JsonCallback callback;

    public ApiRequestRunnable(CuentaActivity activity, String path, JSONObject body, View anchor, JsonCallback callback) {
        this.activity = activity;
        this.path = path;
        this.body = body;
        this.anchor = anchor;
        this.callback = callback;
    }

    @Override
    public void run() {
        CuentaActivity h = activity;
        JSONObject response;
        try {
            response = AccountApi.requestApi(path, body);
        } catch (AccountException error) {
            // Failures reach the callback as {"success": false, "error": code}.
            JSONObject fallback = new JSONObject();
            try {
                fallback.put("success", false);
                fallback.put("error", error.errorCode);
            } catch (Exception ignored) {
            }
            response = fallback;
        }

        JSONObject result = response;
        // result is never null: it is either the parsed reply or the fallback built above.
        h.mainHandler.post(new ResponseDelivery(h, anchor, callback, result, 1));
    }
}
