package account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account and the character's identity token. The account token and user name are
 * kept in the prefs "vidarol_cuenta" ("sesion", "usuario"); the identity token of the chosen
 * character, its name and expiry live in memory only and are read and written under the class
 * lock, as InfoResponseHandler does.
 */
public final class AccountSession {
    public static String token;
    public static String name;
    public static long expiresAt;
    // Token of an old character being moved into a new account (sent as "legado").
    public static String legacyToken;

    private AccountSession() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE);
    }

    /** Stores the account token and user name returned by the account service. */
    public static void save(Context context, String sessionToken, String usuario) {
        prefs(context).edit()
                .putString("sesion", sessionToken)
                .putString("usuario", usuario)
                .apply();
    }

    /** The stored account token, or "" when no one is signed in. */
    public static String getToken(Context context) {
        return prefs(context).getString("sesion", "");
    }

    /** Signs out: drops the stored account and every token held in memory. */
    public static void clear(Context context) {
        prefs(context).edit()
                .remove("sesion")
                .remove("usuario")
                .apply();
        synchronized (AccountSession.class) {
            token = null;
            name = null;
            expiresAt = 0;
            legacyToken = null;
        }
    }

    /** Stores the character's admin level as "admin_" plus its name, read back by the settings page. */
    public static void updateAccess(int level, Context context, String character) {
        prefs(context).edit()
                .putInt("admin_".concat(character), level)
                .apply();
    }
}
