package account;

import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

/**
 * Recomputes the sign-in button while the user types (RunnableTextWatcher kind 1): it is enabled
 * once the user has at least 3 characters and a password is written.
 */
public final class AccountRunnable implements Runnable {
    public final TextView button;
    public final EditText userField;
    public final EditText passwordField;

    public AccountRunnable(TextView button, EditText userField, EditText passwordField) {
        this.button = button;
        this.userField = userField;
        this.passwordField = passwordField;
    }

    @Override
    public void run() {
        CuentaActivity.setEnabledAlpha(button, userField.getText().toString().trim().length() >= 3
                && !passwordField.getText().toString().isEmpty());
    }
}
