package app.callbacks;

import android.view.View;

import account.JsonCallback;

import es.caldetro.launcher.cuenta.CuentaActivity;

import org.json.JSONObject;

/**
 * Hands an account-service reply to its callback on the main thread (ApiRequestRunnable uses kind
 * 1). The view that requestServer locked is unlocked first; a reply for a closed screen is dropped.
 */
public final class ResponseDelivery implements Runnable {
    public final int kind;
    public final CuentaActivity activity;
    public final View anchor;
    public final JsonCallback callback;
    public final JSONObject result;

    public ResponseDelivery(CuentaActivity activity, View anchor, JsonCallback callback, JSONObject result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.anchor = anchor;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (activity.isDestroyed()) return;
        if (anchor != null) {
            anchor.setEnabled(true);
            anchor.setAlpha(1f);
        }
        callback.onResponse(result);
    }
}
