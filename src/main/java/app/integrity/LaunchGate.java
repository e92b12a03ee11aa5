/*
 * Issues a one-time token for starting the game activity. 32 random bytes are encoded as URL-safe
 * Base64 with no line breaks, which gives 44 characters including one padding sign. Only the
 * token's hash and the issue time are kept in private preferences. The raw token travels only in
 * the returned intent's extra.
 */
package app.integrity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import es.caldetro.game.SAMP;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public abstract class LaunchGate {
	public static final SecureRandom secureRandom = new SecureRandom();

	public static Intent createLaunchIntent(Context context) {
		byte[] tokenBytes = new byte[32];
		secureRandom.nextBytes(tokenBytes);
		String token = Base64.encodeToString(tokenBytes, Base64.NO_WRAP | Base64.URL_SAFE);
		String tokenHash = CryptoUtils.hash(token.getBytes(StandardCharsets.UTF_8));
		SharedPreferences prefs = context.getSharedPreferences("vidarol_security_gate", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the hash is stored before the intent is handed out. If
		// the write fails, no intent is returned at all.
		if (!prefs.edit().putString("token_hash", tokenHash).putLong("issued_at", System.currentTimeMillis()).commit())
			throw new IllegalStateException("Unable to create secure launch gate");
		return new Intent(context, SAMP.class).putExtra("vidarol_launch_token", token);
	}
}
