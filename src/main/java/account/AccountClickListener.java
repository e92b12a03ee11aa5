/*
 * Handles clicks on account form buttons. The step picks which request to build from the
 * activity's stored form fields and the view held in source, and each request goes through
 * requestServer with a handler that processes the reply. Steps 0 to 2 read an EditText from
 * source. Any other step treats source as a character name String, so a source of the wrong type
 * throws ClassCastException on click.
 */
package account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

import org.json.JSONObject;

public final class AccountClickListener implements View.OnClickListener {
    public final int step;
    public final CuentaActivity activity;
    public final Object source;
    public final TextView errorView;
    public final TextView actionView;

    public AccountClickListener(CuentaActivity activity, Object source, TextView errorView, TextView actionView, int step) {
        this.step = step;
        this.activity = activity;
        this.source = source;
        this.errorView = errorView;
        this.actionView = actionView;
    }

    @Override
    public void onClick(View view) {
        String code;
        switch (step) {
            case 0:
                CuentaActivity h = activity;
                code = ((EditText) source).getText().toString().trim();
                // Only the trimmed length is checked, not whether the characters are digits. The
                // reply goes to AccountResponseHandler kind 1, the account-creation handler.
                if (code.length() != 6) CuentaActivity.showError(errorView, "Escribe los 6 dígitos del código.");
                else {
                    JSONObject data = CuentaActivity.buildJson("pase", h.passcode, "usuario", h.username, "correo", h.email,
                            "referido", h.referralCode, "contrasena", h.savedPassword, "codigo", code, "terminos", true,
                            "publicidad", h.busy, "equipo", AccountApi.deviceId(h));
                    h.requestServer("registro/crear", data, actionView, errorView, new AccountResponseHandler(h, errorView, 1));
                }
                break;
            case 1:
                h = activity;
                code = ((EditText) source).getText().toString().trim();
                // Fewer than 3 characters after trimming stops here, and no request is sent.
                if (code.length() < 3) CuentaActivity.showError(errorView, "Escribe tu usuario, tu correo o tu personaje.");
                else {
                    JSONObject data = CuentaActivity.buildJson("usuario", code);
                    h.requestServer("recuperar/codigo", data, actionView, errorView, new ResponseCallback(h, errorView, code, 0));
                }
                break;
            case 2:
                h = activity;
                String legacyId;
                // Reads legacyToken while holding the AccountSession class lock. h.message carries
                // the id stored by the update-code reply, and kind 7 reaches the handler's default
                // branch.
                synchronized (AccountSession.class) {
                    legacyId = AccountSession.legacyToken;
                }
                JSONObject data = CuentaActivity.buildJson("legado", legacyId, "id", h.message, "usuario", h.username,
                        "correo", h.email, "contrasena", h.savedPassword, "codigo", ((EditText) source).getText().toString().trim(),
                        "terminos", true, "publicidad", h.busy, "equipo", AccountApi.deviceId(h));
                h.requestServer("actualizar/crear", data, errorView, actionView, new AccountResponseHandler(h, actionView, 7));
                break;
            default:
                h = activity;
                // Sends the session token with the chosen character to jugar. Kind 2 saves the
                // character on success.
                data = CuentaActivity.buildJson("token", AccountSession.getToken(h), "personaje", (String) source, "equipo", AccountApi.deviceId(h));
                h.requestServer("jugar", data, errorView, actionView, new AccountResponseHandler(h, actionView, 2));
                break;
        }
    }
}
