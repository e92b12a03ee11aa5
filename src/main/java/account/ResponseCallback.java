package account;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import app.notification.DispatchTask;
import app.ui.PlaceholderAction;
import es.caldetro.launcher.cuenta.CuentaActivity;
import messages.ErrorMessages;

import org.json.JSONObject;

/**
 * Replies that carry one value of their request: mode 0 recuperar/codigo (value = what the user
 * typed), 1 login (value = user), 2 recuperar/cambiar (value = the new password), 3 the quiz.
 */
public final class ResponseCallback implements JsonCallback {
    public final int mode;
    public final CuentaActivity activity;
    public final TextView statusView;
    public final String value;

    public ResponseCallback(CuentaActivity activity, TextView statusView, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.statusView = statusView;
        this.value = value;
    }

    @Override
    public void onResponse(JSONObject response) {
        CuentaActivity h = activity;
        if (!CuentaActivity.isSuccess(response)) {
            CuentaActivity.showError(statusView, ErrorMessages.messageFor(response));
            return;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) data = new JSONObject();
        switch (mode) {
            case 0:
                onRecoveryCode(h, data);
                break;
            case 1:
                onLogin(h, data, response);
                break;
            case 2:
                // The password changed: sign in with it when the reply names the user.
                String usuario = data.optString("usuario");
                if (usuario.isEmpty()) {
                    h.showLogin(null, "Listo: tu contraseña cambió. Entra con ella.");
                } else {
                    JSONObject login = CuentaActivity.buildJson("username", usuario, "password", value,
                            "cuentas", true, "equipo", AccountApi.deviceId(h));
                    h.requestServer("login", login, null, statusView, new ResponseCallback(h, statusView, usuario, 1));
                }
                break;
            default:
                // A new quiz: kind 2 stores it, clears the answers and shows its review.
                new app.dispatch.DispatchTask(h, 2, data).run();
                break;
        }
    }

    /** The code went to the account's e-mail: the page to type it with the new password. */
    private void onRecoveryCode(CuentaActivity h, JSONObject data) {
        h.clearContent(new ActionRunnable(h, value, 2));
        h.addBackLink("Volver", h.backAction);
        h.addKicker("Recuperar");
        h.addTitle("Revisa tu correo");
        h.addParagraph("Te enviamos un código a " + data.optString("correo")
                + ". Vence en " + data.optInt("minutos", 15) + " minutos. Si no lo ves, revisa la carpeta de spam.");
        EditText code = h.addInput(InputType.TYPE_CLASS_NUMBER, 6, "Código de 6 dígitos", "000000");
        code.setGravity(Gravity.CENTER);
        EditText password = h.addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 30, "Contraseña nueva", "De 6 a 30 caracteres");
        EditText repeat = h.addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 30, "Repite la contraseña", "");
        TextView message = h.addHiddenMessage();
        TextView button = h.addButton("Cambiar mi contraseña", true, new PlaceholderAction(1));
        button.setOnClickListener(new RecoveryClickListener(h, password, repeat, value, code, message, data, button));
        // Type 3 asks for the code again.
        h.addLink("Enviar otro código", new DispatchTask(h, value, message, 3));
    }

    /**
     * An account gets its token stored and is shown. An old character without an account gets its
     * token kept for the move into a new account.
     */
    private void onLogin(CuentaActivity h, JSONObject data, JSONObject response) {
        JSONObject cuenta = data.optJSONObject("cuenta");
        if (cuenta != null && !cuenta.optString("token").isEmpty()) {
            AccountSession.save(h, cuenta.optString("token"), cuenta.optString("usuario"));
            cuenta.remove("token");
            h.account = cuenta;
            h.showAccount(null);
            return;
        }
        JSONObject legado = data.optJSONObject("legado");
        if (legado != null && !legado.optString("token").isEmpty()) {
            synchronized (AccountSession.class) {
                AccountSession.legacyToken = legado.optString("token");
            }
            h.pendingCharacter = legado;
            h.showLinkedAccount();
            return;
        }
        CuentaActivity.showError(statusView, ErrorMessages.messageFor(response));
    }
}
