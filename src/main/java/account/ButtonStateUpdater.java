/*
 * Recomputes whether the submit button is usable from the current form contents. Every run
 * requires four things at once: the status view's tag is Boolean.TRUE, the account, password and
 * repeat texts pass CuentaActivity.isValidPassword, the code field's trimmed text matches
 * EMAIL_PATTERN, and the terms box is checked. The result is applied through
 * CuentaActivity.setEnabledAlpha. Mode 1 evaluates the same conditions as mode 0 and every other
 * value.
 */
package account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

/** Recalcula el estado de un botón mientras el usuario escribe. */
public final class ButtonStateUpdater implements Runnable {
    public final int mode;

    public final CuentaActivity activity;
    public final TextView submitButton;
    public final TextView statusView;
    public final EditText accountField;
    public final EditText passwordField;
    public final EditText repeatField;
    public final EditText codeField;
    public final CheckBox termsBox;

    public ButtonStateUpdater(CuentaActivity activity, TextView button,
                              TextView status, EditText accountField,
                              EditText passwordField, EditText repeatField,
                              EditText codeField, CheckBox termsBox, int code) {
        this.mode          = code;
        this.activity      = activity;
        this.submitButton  = button;
        this.statusView    = status;
        this.accountField  = accountField;
        this.passwordField = passwordField;
        this.repeatField   = repeatField;
        this.codeField     = codeField;
        this.termsBox      = termsBox;
    }

    @Override
    public final void run() {
        TextView      submitButton = this.submitButton;
        CompoundButton termsBox    = this.termsBox;
        EditText       codeField   = this.codeField;
        EditText       repeatField = this.repeatField;
        EditText       passwordField = this.passwordField;
        EditText       accountField  = this.accountField;
        View           statusView    = this.statusView;
        CuentaActivity activity      = this.activity;

        // El registro exige elegir un apodo disponible ademas de los demas datos.
        switch (mode) {
            case 0:
            default:
                // A null or false tag fails Boolean.TRUE.equals and disables the button whatever
                // the other fields hold. This covers the case before any tag has been set.
                boolean ok = Boolean.TRUE.equals(statusView.getTag())
                        && CuentaActivity.isValidPassword(accountField.getText().toString(),
                        passwordField.getText().toString(), repeatField.getText().toString())
                        && CuentaActivity.EMAIL_PATTERN.matcher(codeField.getText().toString().trim()).matches()
                        && termsBox.isChecked();
                // The button stays in the view hierarchy; only its enabled state and alpha follow
                // ok.
                CuentaActivity.setEnabledAlpha(submitButton, ok);
                break;
            case 1:
                activity.getClass();
                if (Boolean.TRUE.equals(statusView.getTag()) && CuentaActivity.isValidPassword(accountField.getText().toString(), passwordField.getText().toString(), repeatField.getText().toString()) && CuentaActivity.EMAIL_PATTERN.matcher(codeField.getText().toString().trim()).matches() && termsBox.isChecked()) {
                    ok = true;  } else {
                    ok = false;  }
                CuentaActivity.setEnabledAlpha(submitButton, ok);
                break;
        }
    }
}
