/*
 * Keeps a per-install id and a server session (id, tag, expiry, heartbeat counter) in one private
 * SharedPreferences file. All methods are static and synchronized on the class, so their reads and
 * writes do not interleave across threads. saveSession starts a session and resets the counter.
 * sessionId returns the id while it is still valid and clears it otherwise. clearSession removes
 * every session key but leaves the install id.
 */
package app.integrity;

import android.content.Context;
import android.content.SharedPreferences;

import es.caldetro.game.SAMP;

import java.security.SecureRandom;
import java.util.Locale;

public abstract class SecuritySession {
    private static final String SESSION_PREFS = "vidarol_security_session";
    private static final String SESSION_ID = "session_id";
    private static final String SESSION_TAG = "session_tag";
    private static final String EXPIRES_AT_MS = "expires_at_ms";
    private static final String HEARTBEAT_SEQUENCE = "heartbeat_sequence";
    private static final String INSTALL_ID = "install_id";
    public static final SecureRandom RANDOM = new SecureRandom();

    public static synchronized String installId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SESSION_PREFS, android.content.Context.MODE_PRIVATE);
        String value = preferences.getString(INSTALL_ID, "");
        // A stored value that is not exactly 32 lowercase hex characters is replaced with a new
        // one.
        if (value != null && value.matches("[0-9a-f]{32}")) {
            return value;
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder encoded = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // Masking with 0xff makes negative bytes print as two digits, so -1 becomes ff and 16
            // bytes always give 32 characters.
            encoded.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        value = encoded.toString();
        // apply writes in the background; the value is returned before it reaches disk.
        preferences.edit().putString(INSTALL_ID, value).apply();
        return value;
    }

    public static synchronized String sessionId(SAMP context) {
        SharedPreferences preferences = context.getSharedPreferences(SESSION_PREFS, android.content.Context.MODE_PRIVATE);
        // A session within 5 seconds of expiry counts as expired: an expiry 4000 ms away clears it
        // and returns empty, and a missing expiry reads as 0 and does the same.
        if (preferences.getLong(EXPIRES_AT_MS, 0L) <= System.currentTimeMillis() + 5_000L) {
            clearSession(context);
            return "";
        }
        String value = preferences.getString(SESSION_ID, "");
        return value == null ? "" : value;
    }

    public static synchronized void saveSession(long expiresAtMillis,
                                                Context context,
                                                String sessionId,
                                                String sessionTag) {
        context.getSharedPreferences(SESSION_PREFS, android.content.Context.MODE_PRIVATE)
                .edit()
                .putString(SESSION_ID, sessionId)
                .putString(SESSION_TAG, sessionTag)
                .putLong(EXPIRES_AT_MS, expiresAtMillis)
                .putLong(HEARTBEAT_SEQUENCE, 0L)
                .apply();
    }

    public static synchronized void clearSession(Context context) {
        context.getSharedPreferences(SESSION_PREFS, android.content.Context.MODE_PRIVATE)
                .edit()
                .remove(SESSION_ID)
                .remove(SESSION_TAG)
                .remove(EXPIRES_AT_MS)
                .remove(HEARTBEAT_SEQUENCE)
                .apply();
    }

}
