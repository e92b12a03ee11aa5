package account;

import android.content.Context;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * What the information page asks about the account: whether one is signed in, its token, and the
 * character whose identity token is still held.
 */
public final class AccountManager {

    private AccountManager() {
    }

    /** True when an account is signed in (its token is stored). */
    public static boolean isOnlineAccount(Context context) {
        return !getSessionToken(context).isEmpty();
    }

    public static String getSessionToken(Context context) {
        return AccountSession.getToken(context);
    }

    /** Forgets the saved character and its admin level. */
    public static void clearLocalAccount(Context context) {
        String character = AccountSession.prefs(context).getString("personaje", "");
        AccountSession.prefs(context).edit()
                .remove("personaje")
                .remove("admin_".concat(character))
                .apply();
    }

    /**
     * The character's launch data (username, identityToken, expiresAt in the service's ISO form)
     * while its identity token is held and valid, otherwise null.
     */
    public static JSONObject findCharacterInfo(String character) {
        String identityToken = SessionManager.identityToken(character);
        if (identityToken == null) {
            return null;
        }
        long expiresAt;
        synchronized (AccountSession.class) {
            expiresAt = AccountSession.expiresAt;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return CuentaActivity.buildJson("username", character, "identityToken", identityToken,
                "expiresAt", format.format(new Date(expiresAt)));
    }
}
