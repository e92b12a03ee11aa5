/*
 * Deferred page navigation for a multi-page flow. The page number is captured at construction, so
 * running the task later moves relative to that page, not to whichever page is shown at that
 * moment.
 */
package account;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.util.regex.Pattern;

// mode 0 retrocede una pagina (desde la primera vuelve al inicio de sesion),
// mode 1 avanza una pagina y cualquier otro retrocede una.
public final class StepRunnable implements Runnable {
    public final int mode;

    public final CuentaActivity activity;
    public final int step;

    public StepRunnable(CuentaActivity activity, int step, int code) {
        this.mode     = code;
        this.activity = activity;
        this.step     = step;
    }

    @Override
    public final void run() {
        CuentaActivity activity = this.activity;
        int step = this.step;
        switch (mode) {
            case 0:
                Pattern pattern = CuentaActivity.USERNAME_PATTERN;
                // Example: step 2 goes to page 1, while step 0 leaves the pages and opens the
                // login screen with both arguments null.
                if (step == 0) {
                    activity.showLogin(null, null);
                } else {
                    activity.showPage(step - 1);
                }
                break;
            case 1:
                Pattern pattern2 = CuentaActivity.USERNAME_PATTERN;
                // Example: a task built with step 2 shows page 3.
                activity.showPage(step + 1);
                break;
            default:
                activity.showPage(step - 1);
                break;
        }
    }
}
