/*
 * Resends a verification code from a link. Step 0 calls sendRegistrationCode and any other step
 * calls updateCode, each with null as the first argument and the view where errors are shown.
 */
package account;

import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

public final class ResendCodeRunnable implements Runnable {
    public final int step;
    public final CuentaActivity activity;
    public final TextView errorView;

    public ResendCodeRunnable(CuentaActivity activity, TextView errorView, int step) {
        this.step = step;
        this.activity = activity;
        this.errorView = errorView;
    }

    @Override
    public void run() {
        CuentaActivity h = activity;
        switch (step) {
            case 0:
                h.sendRegistrationCode(null, errorView);
                break;
            default:
                h.updateCode(null, errorView);
                break;
        }
    }
}
