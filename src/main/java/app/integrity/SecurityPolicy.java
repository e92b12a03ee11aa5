/*
 * Fetches, verifies and caches the signed security policy. refreshPolicy downloads the envelope
 * over HTTPS, limits its size, verifies it through CryptoUtils, and checks its times and version.
 * It then replaces the cached file and raises the stored version floor. On any failure it logs the
 * error and falls back to loadVerifiedPolicy, which runs the same checks on the cached envelope.
 * checkRollback and storeHighestVersion share one preferences file that holds the highest version
 * and issue time accepted so far.
 */
package app.integrity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.crash.CrashLogger;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SecurityPolicy {
	/**
	 * This 2 MiB limit is passed to the verifier. Envelopes may be up to 1.5 times as large, which
	 * is 3,145,728 bytes.
	 */
	private static final int MAX_POLICY_BYTES = 2 * 1024 * 1024;
	public static final OkHttpClient verifier = new OkHttpClient();

	public static JSONObject loadVerifiedPolicy(Context context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
		File file = new File(context.getFilesDir(), "security_policy_verified.envelope.json");
		// The file is rejected before it is opened if it is missing, empty or over the envelope
		// limit.
		if (!file.isFile() || file.length() <= 0 || file.length() > MAX_POLICY_BYTES * 3L / 2)
			throw new SecurityException("Signed policy cache is unavailable");
		// The buffer's starting capacity is capped at 64 KiB and grows as data is read.
		ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(file.length(), 64 * 1024));
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int total = 0;
			for (int read; (read = input.read(buffer)) != -1;) {
				total += read;
				// The byte count is checked again while reading, since the file may have grown
				// after the length check.
				if (total > MAX_POLICY_BYTES * 3 / 2) throw new SecurityException("Signed policy cache too large");
				output.write(buffer, 0, read);
			}
		}
		JSONObject policy = CryptoUtils.verifySignedEnvelope(MAX_POLICY_BYTES, output.toString(StandardCharsets.UTF_8.name()));
		// The envelope is verified and checked before storeHighestVersion runs, so a rejected
		// policy never raises the stored floor.
		validatePolicyTimes(policy);
		checkRollback(context, policy);
		storeHighestVersion(context, policy);
		return policy;
	}

	public static boolean refreshPolicy(Context context) {
		try {
			String apiBaseUrl = getApiBaseUrl();
			// An empty base URL returns false without trying the cached policy.
			if (apiBaseUrl.isEmpty()) return false;
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(apiBaseUrl + "/v1/content/security-policy");
			requestBuilder.header("Accept", "application/json");
			requestBuilder.header("User-Agent", "Northwind-Mobile/81");
			Request request = requestBuilder.build();
			try (Response response = verifier.newCall(request).execute()) {
				ResponseBody body;
				// A response that is not 2xx, or has no body, throws into the catch below, which
				// falls back to the cache.
				if (!response.isSuccessful() || (body = response.body()) == null)
					throw new IllegalStateException("HTTP " + response.code());
				String envelope = body.string();
				// The limit is measured in UTF-8 bytes, not in characters.
				if (envelope.getBytes(StandardCharsets.UTF_8).length > MAX_POLICY_BYTES * 3 / 2)
					throw new SecurityException("Policy envelope too large");
				JSONObject policy = CryptoUtils.verifySignedEnvelope(MAX_POLICY_BYTES, envelope);
				validatePolicyTimes(policy);
				checkRollback(context, policy);
				// The envelope is saved before the version is recorded. If saving throws, the
				// floor stays where it was.
				saveEnvelope(context, envelope);
				storeHighestVersion(context, policy);
			}
			return true;
		} catch (Exception error) {
			CrashLogger.writeLogEntry("Seguridad", "No se pudo actualizar la política firmada", error);
		}
		try {
			// The cached policy itself is discarded. Only whether it still verifies decides the
			// return value.
			loadVerifiedPolicy(context);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Enforces a policy version of at least 1, an issue time no more than 5 minutes ahead of the
	 * device clock, and a lifetime of at most 31 days (2,678,400,000 ms). It also requires a build
	 * between 1 and 46,655. Missing fields fail, except minimum_mobile_build, which defaults to 1.
	 * Example: a policy issued an hour ago that expires in 30 days passes.
	 */
	public static void validatePolicyTimes(JSONObject policy) {
		long now = System.currentTimeMillis();
		long issuedAt = policy.optLong("issued_at_ms", 0L);
		long expiresAt = policy.optLong("expires_at_ms", 0L);
		int policyVersion = policy.optInt("policy_version", 0);
		int minimumBuild = policy.optInt("minimum_mobile_build", 1);
		if (policyVersion < 1)
			throw new SecurityException("Invalid security policy version");
		if (issuedAt <= 0 || issuedAt > now + 5 * 60_000L)
			throw new SecurityException("Security policy issue time is invalid");
		if (expiresAt <= now || expiresAt <= issuedAt || expiresAt - issuedAt > 31 * 24 * 60 * 60_000L)
			throw new SecurityException("Security policy is expired or has an excessive lifetime");
		if (minimumBuild < 1 || minimumBuild > 46_655)
			throw new SecurityException("Security policy minimum build is invalid");
		// 81 is the same build number sent in the User-Agent. A policy that demands a higher build
		// is rejected with a message asking the user to update.
		if (minimumBuild > 81)
			throw new SecurityException("La política de seguridad exige actualizar la app");
	}

	/**
	 * A lower version than the highest one stored is rejected. At the same version, an older issue
	 * time is rejected once an issue time has been stored. Example: with version 3 stored at time
	 * T, version 3 at T-1 fails, version 3 at T passes and version 2 fails.
	 */
	public static void checkRollback(Context context, JSONObject policy) {
		SharedPreferences prefs = context.getSharedPreferences("vidarol_signed_policy_state", Context.MODE_PRIVATE);
		int previousVersion = prefs.getInt("highest_policy_version", 0);
		long previousIssuedAt = prefs.getLong("highest_policy_issued_at_ms", 0L);
		int candidateVersion = policy.optInt("policy_version", 0);
		long candidateIssuedAt = policy.optLong("issued_at_ms", 0L);
		if (candidateVersion < previousVersion)
			throw new SecurityException("Signed security policy rollback rejected");
		if (candidateVersion == previousVersion && previousIssuedAt > 0 && candidateIssuedAt < previousIssuedAt)
			throw new SecurityException("Older signed security policy revision rejected");
	}

	public static void storeHighestVersion(Context context, JSONObject policy) {
		SharedPreferences prefs = context.getSharedPreferences("vidarol_signed_policy_state", Context.MODE_PRIVATE);
		int previousVersion = prefs.getInt("highest_policy_version", 0);
		long previousIssuedAt = prefs.getLong("highest_policy_issued_at_ms", 0L);
		int candidateVersion = policy.optInt("policy_version", 0);
		long candidateIssuedAt = policy.optLong("issued_at_ms", 0L);
		// The stored pair only ever moves forward. An equal version with an equal issue time
		// writes nothing, and apply() saves the change asynchronously.
		if (candidateVersion > previousVersion || candidateVersion == previousVersion && candidateIssuedAt > previousIssuedAt)
			prefs.edit()
					.putInt("highest_policy_version", candidateVersion)
					.putLong("highest_policy_issued_at_ms", candidateIssuedAt)
					.apply();
	}

	public static String getApiBaseUrl() {
		String apiBaseUrl = "https://seguridad.northwind.example";
		// Trailing slashes are removed so the appended path starts with exactly one slash.
		while (apiBaseUrl.endsWith("/"))
			apiBaseUrl = apiBaseUrl.substring(0, apiBaseUrl.length() - 1);
		if (apiBaseUrl.isEmpty()) return "";
		URI uri = URI.create(apiBaseUrl);
		String host = uri.getHost();
		String scheme = uri.getScheme();
		// The URL must include a host and must use https. Any user-info part makes it fail.
		if (host == null || scheme == null || uri.getUserInfo() != null || !"https".equalsIgnoreCase(scheme))
			throw new SecurityException("Northwind security API must use HTTPS");
		return apiBaseUrl;
	}

	/**
	 * Writes the envelope to a .tmp file and syncs it to disk. It then moves the current cache to
	 * .bak and renames the .tmp file into place. If that last rename fails, the .bak file is moved
	 * back.
	 */
	public static void saveEnvelope(Context context, String envelope) throws IOException {
		File destination = new File(context.getFilesDir(), "security_policy_verified.envelope.json");
		File staging = new File(context.getFilesDir(), "security_policy_verified.envelope.json.tmp");
		try (FileOutputStream output = new FileOutputStream(staging)) {
			output.write(envelope.getBytes(StandardCharsets.UTF_8));
			output.getFD().sync();
		}
		File previous = new File(context.getFilesDir(), "security_policy_verified.envelope.json.bak");
		// Any old backup is cleared first, so that renaming the current cache to .bak can succeed.
		if (previous.exists() && !previous.delete()) throw new IllegalStateException("Unable to clear stale signed-policy backup");
		if (destination.exists() && !destination.renameTo(previous)) throw new IllegalStateException("Unable to stage previous signed policy cache");
		if (!staging.renameTo(destination)) {
			// The backup is restored only when no file was installed in its place.
			if (previous.exists() && !destination.exists()) previous.renameTo(destination);
			throw new IllegalStateException("Unable to install signed policy cache");
		}
		// The backup is removed only after a successful install, and the result of that delete is
		// ignored.
		if (previous.exists()) previous.delete();
	}
}
