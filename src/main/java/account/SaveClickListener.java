/*
 * Click handler that stores the edited account data on CuentaActivity and then calls updateCode.
 * It acts only while the save button is enabled, so a click on a disabled button is ignored.
 * Username and password are copied as typed, the code field's trimmed text goes into email, and
 * the check box state goes into busy.
 */
package account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.util.regex.Pattern;

public final class SaveClickListener implements View.OnClickListener {

    public final CuentaActivity activity;
    public final TextView saveButton;
    public final EditText usernameField;
    public final EditText passwordField;
    public final EditText codeField;
    public final CheckBox checkBox;
    public final TextView statusView;

    public SaveClickListener(CuentaActivity activity, TextView saveButton,
                      EditText usernameField, EditText passwordField,
                      EditText codeField, CheckBox checkBox, TextView statusView) {
        this.activity      = activity;
        this.saveButton    = saveButton;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.codeField     = codeField;
        this.checkBox      = checkBox;
        this.statusView    = statusView;
    }

    @Override
    public final void onClick(View sourceView) {
        Pattern pattern = CuentaActivity.USERNAME_PATTERN;
        CuentaActivity activity = this.activity;
        activity.getClass();
        TextView saveButton = this.saveButton;
        if (saveButton.isEnabled()) {
            activity.username      = usernameField.getText().toString();
            activity.savedPassword = passwordField.getText().toString();
            activity.email         = codeField.getText().toString().trim();
            activity.busy          = checkBox.isChecked();
            // These activity fields must be set before this call, because updateCode receives only
            // the button and the status view.
            activity.updateCode(saveButton, statusView);
        }
    }
}
