/*
 * Click listener whose two constructors fill the same fields with different widgets, so the
 * meaning of each field depends on mode. In mode 0 it validates the new password and a
 * six-character code. It then posts id, codigo, contrasena and equipo to recuperar/cambiar. In
 * mode 1 it copies the sign-up form into the activity's fields and calls sendRegistrationCode.
 */
package account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.util.regex.Pattern;

import org.json.JSONObject;

// Dos listeners en una clase: mode 0 cambia la contrasena con el codigo de
// recuperacion; mode 1 envia los datos de registro.
public final class RecoveryClickListener implements View.OnClickListener {
    public final int mode;

    public final CuentaActivity activity;
    public final EditText firstField;
    public final EditText secondField;
    /**
     * Holds the repeat String in mode 0 and the referral code EditText in mode 1, and onClick
     * casts it according to mode.
     */
    public final Object extra;
    /**
     * Holds the recovery code field in mode 0 and the email field in mode 1.
     */
    public final EditText codeField;
    public final TextView statusView;
    /**
     * Holds the account JSONObject that supplies id in mode 0, and the terms CheckBox in mode 1.
     */
    public final Object data;
    public final TextView button;

    /** mode 0 = cambiar contrasena con codigo. */
    public RecoveryClickListener(CuentaActivity activity, EditText first,
                          EditText pw, String repeat, EditText code,
                          TextView status, JSONObject account, TextView button) {
        this.mode        = 0;
        this.activity    = activity;
        this.firstField  = first;
        this.secondField  = pw;
        this.extra       = repeat;
        this.codeField   = code;
        this.statusView  = status;
        this.data      = account;
        this.button        = button;
    }

    /** mode 1 = crear cuenta. */
    public RecoveryClickListener(CuentaActivity activity,
                          TextView status, EditText username,
                          EditText pw, EditText email, EditText code,
                          CheckBox terms, TextView button) {
        this.mode        = 1;
        this.activity   = activity;
        this.statusView  = status;
        this.firstField  = username;
        this.secondField  = pw;
        this.codeField  = email;
        this.extra      = code;
        this.data        = terms;
        this.button       = button;
    }

    @Override
    public final void onClick(View sourceView) {
        Object data = this.data;
        Object extra = this.extra;
        EditText codeField = this.codeField;
        EditText secondField = this.secondField;
        EditText firstField = this.firstField;
        switch (this.mode) {
            case 0:
            default:
                Pattern pattern = CuentaActivity.USERNAME_PATTERN;
                CuentaActivity activity = this.activity;
                activity.getClass();
                // pw1 comes from firstField, and the stored repeat string code2 is the third
                // argument to isValidPassword.
                String pw1   = firstField.getText().toString();
                String code2 = (String) extra;
                // Only the length of the trimmed code is checked here. Example: " 123456 " trims
                // to six characters and passes, while "12345" fails and shows the status message
                // instead.
                String code1 = codeField.getText().toString().trim();
                TextView statusView = this.statusView;
                if (CuentaActivity.isValidPassword(pw1, secondField.getText().toString(), code2) && code1.length() == 6) {
                    // Keys and values alternate, so buildJson receives four key/value pairs.
                    Object[] objArr = new Object[8];
                    objArr[0] = "id";
                    objArr[1] = ((JSONObject) data).optString("id");
                    objArr[2] = "codigo";
                    objArr[3] = code1;
                    objArr[4] = "contrasena";
                    String deviceId = AccountApi.deviceId(activity);
                    objArr[5] = pw1;
                    objArr[6] = "equipo";
                    objArr[7] = deviceId;
                    JSONObject object = CuentaActivity.buildJson(objArr);
                    // The callback receives the new password pw1 and mode 2, while requestServer
                    // gets the button and status view.
                    ResponseCallback callback = new ResponseCallback(activity, statusView, pw1, 2);
                    activity.requestServer("recuperar/cambiar", object, button, statusView, callback);
                } else {
                    CuentaActivity.showStatus(statusView, "Escribe el código y una contraseña de 6 a 30 caracteres (las dos iguales).");
                }
                break;
            case 1:
                Pattern pattern2 = CuentaActivity.USERNAME_PATTERN;
                CuentaActivity activity2 = this.activity;
                activity2.getClass();
                TextView statusView2 = this.statusView;
                // Submission goes ahead only while the status view is enabled; otherwise the click
                // does nothing.
                if (statusView2.isEnabled()) {
                    // The activity fields must be filled before sendRegistrationCode runs, because
                    // it receives only the status view and the button. Only email is trimmed.
                    activity2.username     =     firstField.getText().toString();
                    activity2.savedPassword	   = secondField.getText().toString();
                    activity2.email        = codeField.getText().toString().trim();
                    // The referral code is upper-cased and then reduced to A-Z and 0-9. Example: "
                    // ab-12 " becomes " AB-12 " and then "AB12".
                    activity2.referralCode = ((EditText) extra).getText().toString().toUpperCase().replaceAll("[^A-Z0-9]", "");
                    // busy receives the state of the terms check box.
                    activity2.busy         = ((CheckBox) data).isChecked();
                    activity2.sendRegistrationCode(statusView2, button);
                }
                break;
        }
    }
}
