/*
 * Processes server replies for the account screens, with kind selecting one handler. Each handler
 * first checks isSuccess and either shows an error or redirects on known error codes; otherwise it
 * rebuilds the activity content or stores reply data on the activity. Several handlers create the
 * next step's listeners, so replies chain into further requests. The code screens wire
 * AccountClickListener and ResendCodeRunnable, and the quiz result wires the account form or a
 * retry. Values stored here, such as passcode, message and account, are read later by
 * AccountClickListener when it builds its requests.
 */
package account;

import android.text.InputType;
import android.view.Gravity;
import android.widget.TextView;

import app.notification.DispatchTask;
import app.ui.PlaceholderAction;
import es.caldetro.launcher.cuenta.CuentaActivity;
import messages.ErrorMessages;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountResponseHandler implements JsonCallback {
    public final int kind;
    public final CuentaActivity activity;
    public final TextView statusView;

    public AccountResponseHandler(CuentaActivity activity, TextView statusView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public void onResponse(JSONObject response) {
        CuentaActivity activityRef;
        TextView statusRef;
        switch (kind) {
            case 0:
                activityRef = activity;
                statusRef = statusView;
                break;
            case 1:
                activityRef = activity;
                statusRef = statusView;
                break;
            case 2:
                activityRef = activity;
                statusRef = statusView;
                break;
            case 3:
                activityRef = activity;
                statusRef = statusView;
                break;
            case 4:
                activityRef = activity;
                statusRef = statusView;
                break;
            case 5:
                activityRef = activity;
                statusRef = statusView;
                break;
            case 6:
                activityRef = activity;
                statusRef = statusView;
                break;
            default:
                activityRef = activity;
                statusRef = statusView;
                break;
        }
        // Kinds 0 to 6 map to one handler each. Kind 7 and any other value go to onLogoutResponse.
        switch (kind) {
            case 0:
                onRecoverCodeResponse(activityRef, statusRef, response);
                break;
            case 1:
                onCreateAccountResponse(activityRef, statusRef, response);
                break;
            case 2:
                onPlayResponse(activityRef, statusRef, response);
                break;
            case 3:
                onAccountResponse(activityRef, statusRef, response);
                break;
            case 4:
                onStatusResponse(activityRef, statusRef, response);
                break;
            case 5:
                onUpdateCodeResponse(activityRef, statusRef, response);
                break;
            case 6:
                onQuizResponse(activityRef, statusRef, response);
                break;
            default:
                onLogoutResponse(activityRef, statusRef, response);
                break;
        }
    }

    private void onRecoverCodeResponse(CuentaActivity h, TextView status, JSONObject response) {
        // TEST_EXPIRED sends the user back to the start of registration instead of showing a
        // message.
        if (!CuentaActivity.isSuccess(response)) {
            if ("TEST_EXPIRED".equals(response.optString("error"))) h.showRegistration();
            else CuentaActivity.showError(status, ErrorMessages.messageFor(response));
            return;
        }
        // A successful reply must carry a data object, or the optString calls below throw
        // NullPointerException. minutos defaults to 15 when absent.
        JSONObject data = response.optJSONObject("data");
        h.clearContent(new AccountActionRunnable(h, 0));
        h.addBackLink("Cambiar mis datos", h.backAction);
        h.addKicker("Correo");
        h.addTitle("Revisa tu correo");
        h.addParagraph("Te enviamos un código a " + data.optString("correo")
                + ". Vence en " + data.optInt("minutos", 15) + " minutos. Si no lo ves, revisa la carpeta de spam.");
        TextView code = h.addInput(InputType.TYPE_CLASS_NUMBER, 6, "Código de 6 dígitos", "000000");
        code.setGravity(Gravity.CENTER);
        TextView message = h.addHiddenMessage();
        TextView button = h.addButton("Crear mi cuenta", true, new PlaceholderAction(1));
        // The code button posts registro/crear through AccountClickListener step 0. The resend
        // link uses ResendCodeRunnable step 0, the registration resend.
        button.setOnClickListener(new AccountClickListener(h, code, message, button, 0));
        h.addLink("Enviar otro código", new ResendCodeRunnable(h, message, 0));
    }

    private void onCreateAccountResponse(CuentaActivity h, TextView status, JSONObject response) {
        if (!CuentaActivity.isSuccess(response)) {
            String code = response.optString("error");
            if ("TEST_EXPIRED".equals(code)) h.showRegistration();
            else if ("CODE_MISMATCH".equals(code) || "USERNAME_TAKEN".equals(code) || code.startsWith("REFERRAL_")) {
                String message = ErrorMessages.messageFor(response);
                h.showRegisterForm();
                TextView notice = h.addText(message, 13, 2131034996, 12);
                // addText appends the notice at the end, so removing it and reinserting it at
                // index 3 moves it higher. This needs the rebuilt form to hold at least three
                // other children.
                h.content.removeView(notice);
                h.content.addView(notice, 3);
            } else CuentaActivity.showError(status, ErrorMessages.messageFor(response));
            return;
        }
        // The username and password are copied before savedPassword is cleared. The DispatchTask
        // in mode 1 still receives the password while the activity no longer keeps it.
        String username = h.username;
        String password = h.savedPassword;
        h.savedPassword = "";
        h.clearContent(null);
        h.showLoading("Abriendo tu cuenta…");
        h.worker.execute(new DispatchTask(h, username, password, 1));
    }

    private void onPlayResponse(CuentaActivity h, TextView status, JSONObject response) {
        if (!CuentaActivity.isSuccess(response)) {
            // An expired session goes to the activity's expiry handling instead of an inline
            // error.
            if ("SESSION_EXPIRED".equals(response.optString("error"))) h.onSessionExpired();
            else CuentaActivity.showError(status, ErrorMessages.messageFor(response));
            return;
        }
        JSONObject data = response.optJSONObject("data");
        // Passes true as the fourth argument, unlike the launch-character save in
        // AccountActionRunnable, which passes false. adminLevel defaults to 0.
        h.saveCharacter(data.optString("username"), data.optString("identityToken"), data.optString("expiresAt"), true, data.optInt("adminLevel", 0));
    }

    private void onAccountResponse(CuentaActivity h, TextView status, JSONObject response) {
        if (CuentaActivity.isSuccess(response)) {
            // The data object replaces h.account before the account screen is shown. A missing
            // data key stores null.
            h.account = response.optJSONObject("data");
            h.showAccount(null);
        } else CuentaActivity.showError(status, ErrorMessages.messageFor(response));
    }

    private void onStatusResponse(CuentaActivity h, TextView status, JSONObject response) {
        // Success changes nothing on screen; only failures show a message.
        if (!CuentaActivity.isSuccess(response)) CuentaActivity.showError(status, ErrorMessages.messageFor(response));
    }

    private void onUpdateCodeResponse(CuentaActivity h, TextView status, JSONObject response) {
        if (!CuentaActivity.isSuccess(response)) {
            String code = response.optString("error");
            // SESSION_EXPIRED reopens login prefilled with the pending character's personaje.
            // ALREADY_MIGRATED prefills the usuario sent by the server, or null when it is
            // missing.
            if ("SESSION_EXPIRED".equals(code)) h.showLogin(h.pendingCharacter.optString("personaje"), "Pasó mucho tiempo: vuelve a entrar con tu personaje para actualizar tu cuenta.");
            else if ("ALREADY_MIGRATED".equals(code)) h.showLogin(response.optString("usuario", null), ErrorMessages.messageFor(response));
            else CuentaActivity.showError(status, ErrorMessages.messageFor(response));
            return;
        }
        JSONObject data = response.optJSONObject("data");
        // The id kept in h.message is what AccountClickListener step 2 sends back as id when the
        // code is entered.
        h.message = data.optString("id");
        h.clearContent(new AccountActionRunnable(h, 12));
        h.addBackLink("Cambiar mis datos", h.backAction);
        h.addKicker("Correo");
        h.addTitle("Revisa tu correo");
        h.addParagraph("Te enviamos un código a " + data.optString("correo")
                + ". Vence en " + data.optInt("minutos", 15) + " minutos. Si no lo ves, revisa la carpeta de spam.");
        TextView code = h.addInput(InputType.TYPE_CLASS_NUMBER, 6, "Código de 6 dígitos", "000000");
        code.setGravity(Gravity.CENTER);
        TextView message = h.addHiddenMessage();
        TextView button = h.addButton("Actualizar mi cuenta", true, new PlaceholderAction(1));
        // This screen differs from the registration code screen in three ways: its back step is
        // 12, its button is wired to AccountClickListener step 2, and its resend link uses
        // ResendCodeRunnable step 1, the update path.
        button.setOnClickListener(new AccountClickListener(h, code, button, message, 2));
        h.addLink("Enviar otro código", new ResendCodeRunnable(h, message, 1));
    }

    private void onQuizResponse(CuentaActivity h, TextView status, JSONObject response) {
        if (!CuentaActivity.isSuccess(response)) {
            if ("TEST_EXPIRED".equals(response.optString("error"))) h.showRegistration();
            else CuentaActivity.showError(status, ErrorMessages.messageFor(response));
            return;
        }
        JSONObject data = response.optJSONObject("data");
        // A missing aprobado flag counts as not passed.
        boolean passed = data.optBoolean("aprobado");
        h.clearContent(new AccountActionRunnable(h, 13));
        h.addKicker(passed ? "Test aprobado" : "Test");
        h.addTitle(passed ? "¡Aprobaste!" : "Casi lo logras");
        // The threshold comes from h.quiz, not from the reply. For example, 4 of 6 correct with no
        // minimo in the quiz gives a text saying that 5 are needed.
        h.addParagraph(data.optInt("correctas") + " de " + data.optInt("total") + " correctas. "
                + (passed ? "Ya sabes lo básico para rolear en Nexo." : "Necesitas " + h.quiz.optInt("minimo", 5) + ". Repasa estas respuestas y vuelve a intentarlo."));
        JSONArray review = data.optJSONArray("repaso");
        // A missing repaso array adds no answer boxes. Each item becomes one padded text box
        // holding the question, the checked answer and the explanation.
        for (int i = 0; review != null && i < review.length(); i++) {
            JSONObject item = review.optJSONObject(i);
            TextView box = h.addText(item.optString("pregunta") + "\n✓ " + item.optString("respuesta") + "\n" + item.optString("explicacion"), 13, 2131035000, 10);
            box.setBackgroundResource(2131165583);
            box.setPadding(h.dp(14), h.dp(12), h.dp(14), h.dp(12));
        }
        if (passed) {
            // The pase value kept here is sent as pase by AccountClickListener step 0 when the
            // account is created.
            h.passcode = data.optString("pase");
            h.addButton("Crear mi cuenta", true, new AccountActionRunnable(h, 0));
        } else {
            // A failed attempt hands the reply data to app.dispatch.DispatchTask kind 2.
            h.addButton("Intentar de nuevo", true, new app.dispatch.DispatchTask(h, 2, data));
        }
    }

    private void onLogoutResponse(CuentaActivity h, TextView status, JSONObject response) {
        if (!CuentaActivity.isSuccess(response)) {
            if ("SESSION_EXPIRED".equals(response.optString("error"))) h.showLogin(h.pendingCharacter.optString("personaje"), "Pasó mucho tiempo: vuelve a entrar con tu personaje para actualizar tu cuenta.");
            else CuentaActivity.showError(status, ErrorMessages.messageFor(response));
            return;
        }
        // The saved password is cleared on any success, before the reply is inspected.
        h.savedPassword = "";
        JSONObject data = response.optJSONObject("data");
        JSONObject body = data == null ? null : data.optJSONObject("cuenta");
        // Without a cuenta object, or with an empty token, no session is saved, and the login
        // screen opens with the stored username.
        if (body == null || body.optString("token").isEmpty()) {
            h.showLogin(h.username, "Tu cuenta está lista. Inicia sesión con tu usuario nuevo.");
            return;
        }
        AccountSession.save(h, body.optString("token"), body.optString("usuario"));
        // The token is stored through AccountSession.save and then removed, so h.account keeps the
        // account data without it.
        body.remove("token");
        h.account = body;
        h.showAccount("¡Listo! Desde ahora entras con tu usuario y tienes todos tus personajes juntos.");
    }
}
