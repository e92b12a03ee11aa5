/*
 * Deferred navigation command that carries one stored argument. Mode 0 opens the account page with
 * it, mode 1 opens the login page, and any other mode opens the recovery page.
 */
package account;

import es.caldetro.launcher.cuenta.CuentaActivity;

public final class ActionRunnable implements Runnable {
    public final int mode;

    public final CuentaActivity activity;
    public final String argument;

    public ActionRunnable(CuentaActivity activity, String argument, int code) {
        this.mode     = code;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        String argument = this.argument;
        CuentaActivity activity = this.activity;
        switch (mode) {
            case 0:  activity.showAccount(argument);               break;
            // The login page always receives null as its second argument.
            case 1:  activity.showLogin(argument, null);           break;
            case 2:  activity.showRecovery(argument);              break;
            default: activity.showRecovery(argument);              break;
        }
    }
}
