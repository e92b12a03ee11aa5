package account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

import org.json.JSONObject;

/**
 * Kind 0 adds an old character (name and password) to the signed-in account; kind 1 signs in with
 * a user, e-mail or character and its password.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final int kind;
    public final CuentaActivity activity;
    public final EditText nameField;
    public final EditText passwordField;
    public final TextView button;
    public final TextView messageView;

    public LoginClickListener(CuentaActivity activity, EditText nameField, EditText passwordField, TextView button, TextView messageView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.nameField = nameField;
        this.passwordField = passwordField;
        this.button = button;
        this.messageView = messageView;
    }

    @Override
    public void onClick(View view) {
        CuentaActivity h = activity;
        String name = nameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        switch (kind) {
            case 0:
                if (name.isEmpty() || password.isEmpty()) {
                    CuentaActivity.showError(messageView, "Escribe el nombre del personaje y su contraseña.");
                    break;
                }
                // The reply is the account with the character added (AccountResponseHandler kind 3).
                JSONObject legacy = CuentaActivity.buildJson("token", AccountSession.getToken(h), "personaje", name,
                        "contrasena", password, "equipo", AccountApi.deviceId(h));
                h.requestServer("cuenta/sumar", legacy, button, messageView, new AccountResponseHandler(h, messageView, 3));
                break;
            default:
                if (name.length() < 3 || password.isEmpty()) {
                    CuentaActivity.showError(messageView, "Escribe tu usuario, tu correo o tu personaje, y tu contraseña.");
                    break;
                }
                // The same payload as AccountApi.login.
                JSONObject login = CuentaActivity.buildJson("username", name, "password", password,
                        "cuentas", true, "equipo", AccountApi.deviceId(h));
                h.requestServer("login", login, button, messageView, new ResponseCallback(h, messageView, name, 1));
                break;
        }
    }
}
