/*
 * Maps the error code of a failed account-service reply to one Spanish sentence for the player. It
 * checks a prefix rule first, then a fixed list of codes, then falls back to a generic message
 * that still shows the code. describe passes its work to messageFor, so both give the same text.
 */
package messages;

import org.json.JSONObject;

/**
 * Turns the account service's error codes ({"success": false, "error": CODE}) into the text shown
 * to the player.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * A null response reads as an empty code, as does a reply with no "error" key, since optString
     * gives an empty string for a missing key; both end in the plain generic message.
     */
    public static String messageFor(JSONObject response) {
        String code = response == null ? "" : response.optString("error");
        // Checked before the switch, so every code with this prefix, whatever follows it, gets the
        // same referral message.
        if (code.startsWith("REFERRAL_")) {
            return "Ese código de referido no sirve. Revísalo o déjalo vacío.";
        }
        switch (code) {
            case "ACCOUNT_SERVICE_UNREACHABLE":
                return "No hay conexión con el servicio de cuentas. Revisa tu internet.";
            case "ACCOUNT_SERVICE_UNAVAILABLE":
                return "El servicio de cuentas no está disponible ahora. Inténtalo más tarde.";
            case "ACCOUNT_RESPONSE_INVALID":
                return "El servicio de cuentas respondió algo inesperado. Inténtalo más tarde.";
            case "ACCOUNT_TOO_MANY_ATTEMPTS":
                return "Demasiados intentos. Espera un momento y vuelve a probar.";
            case "ACCOUNT_LOGIN_FAILED":
                return "No se pudo iniciar sesión. Inténtalo de nuevo.";
            case "TEST_EXPIRED":
                return "El test venció. Vuelve a empezar el registro.";
            case "CODE_MISMATCH":
                return "El código no coincide. Revisa tu correo y escríbelo de nuevo.";
            case "USERNAME_TAKEN":
                return "Ese usuario ya existe. Elige otro.";
            case "SESSION_EXPIRED":
                return "Tu sesión venció. Vuelve a entrar con tu usuario.";
            case "ALREADY_MIGRATED":
                return "Ese personaje ya está en una cuenta. Entra con tu usuario.";
            default:
                // An unlisted code stays visible in the text, e.g. "QUOTA" gives "Algo salió mal
                // (QUOTA). Inténtalo de nuevo."
                return code.isEmpty() ? "Algo salió mal. Inténtalo de nuevo."
                        : "Algo salió mal (" + code + "). Inténtalo de nuevo.";
        }
    }

    /** The same text, for the information page's toasts. */
    public static String describe(JSONObject response) {
        return messageFor(response);
    }
}
