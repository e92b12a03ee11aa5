/*
 * Talks to the launcher account service over HTTPS. Every call goes through requestApi, which
 * turns a reply into a JSONObject or into an AccountException carrying a short error code. login
 * builds the credential payload, including a per-device id from deviceId, and posts it to the
 * login endpoint. The OkHttp client and the device id cache are static, so all callers share one
 * client and one hashed id.
 */
package account;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class AccountApi {
    private static final String API = "https://cuentas.nexo.example/api/launcher/";
    private static final String USER_AGENT = "Nexo-Mobile/81";
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    public static final OkHttpClient httpClient;
    public static String deviceIdCache;

    static {
        // Connecting waits up to 8 seconds and reading up to 20. Redirects are off, so a 3xx reply
        // reaches requestApi as is and, unless its body holds a success key, ends as service
        // unavailable.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(8L, TimeUnit.SECONDS);
        builder.readTimeout(20L, TimeUnit.SECONDS);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        httpClient = builder.build();
    }

    public static JSONObject login(Context context, String username, String password) throws AccountException {
        try {
            JSONObject payload = new JSONObject();
            payload.put("username", username);
            payload.put("password", password);
            payload.put("cuentas", true);
            payload.put("equipo", deviceId(context));
            return requestApi("login", payload);
        } catch (AccountException error) {
            throw error;
        } catch (Exception error) {
            throw new AccountException("ACCOUNT_LOGIN_FAILED");
        }
    }

    // SHA-256 of a fixed prefix plus ANDROID_ID, cached after the first call.
    public static synchronized String deviceId(Context context) {
        // The lock makes the first caller compute the id once. If hashing fails, the cache holds
        // an empty string, which is then returned on every later call without retrying.
        if (deviceIdCache != null) return deviceIdCache;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("nexo-equipo-android-v1|" + (androidId == null ? "" : androidId))
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a 32-byte digest gives a 64-character
            // id.
            for (byte b : digest) out.append(String.format("%02x", b));
            deviceIdCache = out.toString();
        } catch (Exception error) {
            deviceIdCache = "";
        }
        return deviceIdCache;
    }

    /**
     * Returns epoch milliseconds in UTC, trying the form with milliseconds before the form
     * without. A value that matches neither, or a null value, yields 0.
     */
    public static long parseIsoDate(String value) {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse(value);
                if (date != null) return date.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    public static JSONObject requestApi(String endpoint, JSONObject payload) throws AccountException {
        Request.Builder builder = new Request.Builder();
        builder.url(API + endpoint);
        builder.header("Accept", "application/json");
        builder.header("User-Agent", USER_AGENT);
        // Without a payload the builder keeps its default GET. With one, the JSON text is posted
        // as UTF-8 JSON.
        if (payload != null) builder.method("POST", RequestBody.create(payload.toString(), jsonMediaType));

        try (Response response = httpClient.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            byte[] bodyBytes = responseBody == null ? new byte[0] : responseBody.bytes();
            // Bodies larger than 64 KiB are rejected.
            if (bodyBytes.length > 64 * 1024) throw new AccountException("ACCOUNT_RESPONSE_INVALID");
            try {
                JSONObject body = new JSONObject(new String(bodyBytes, StandardCharsets.UTF_8));
                // Any body holding a success key is returned whatever the HTTP status. Error
                // replies such as a 400 with success false therefore reach the caller as data, not
                // as an exception.
                if (body.has("success")) return body;
            } catch (Exception ignored) {
            }
            // Unparseable bodies, and bodies without "success", end here. A response.code() of 429
            // selects the too-many-attempts code.
            throw new AccountException(response.code() == 429 ? "ACCOUNT_TOO_MANY_ATTEMPTS" : "ACCOUNT_SERVICE_UNAVAILABLE");
        } catch (IOException error) {
            throw new AccountException("ACCOUNT_SERVICE_UNREACHABLE");
        }
    }
}
