/*
 * Static helpers for a remote security API: a shared HTTP client, newline-joined text payloads for
 * attestation and heartbeat, a hashed signature of a scan report, a JSON POST call that maps
 * rejections to exceptions, and a check of the configured base URL. buildSignature relies on
 * collectCapabilityNames for a sorted, capped list, so reports with the same flag, level and codes
 * hash alike whatever the order of their findings.
 */
package app.integrity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import severity.SeverityMapper;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class SecurityApi {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by every call; timeouts are 4 s to connect, 5 s per read or write and 8 s for the
     * whole call.
     */
    public static final OkHttpClient HTTP_CLIENT;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(4L, TimeUnit.SECONDS);
        builder.readTimeout(5L, TimeUnit.SECONDS);
        builder.writeTimeout(5L, TimeUnit.SECONDS);
        builder.callTimeout(8L, TimeUnit.SECONDS);
        HTTP_CLIENT = builder.build();
    }

    public static String buildSignature(ScanReport report) {
        StringBuilder source = new StringBuilder();
        // Every part, the last one included, ends with a newline; a blocking report with level
        // name X and codes A and B hashes 1, X, A and B, each followed by a newline.
        source.append(report.hasBlocking() ? "1" : "0").append('\n')
                .append(SeverityMapper.toName(report.highestLevel())).append('\n');
        for (String capability : collectCapabilityNames(report)) {
            source.append(capability).append('\n');
        }
        return CryptoUtils.hash(source.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String buildAttestationPayload(String sessionId,
                                                 String packageName,
                                                 String signingFingerprintSha256,
                                                 String deviceId,
                                                 int actualVersionCode,
                                                 String nonce,
                                                 String model,
                                                 String manufacturer,
                                                 String release) {
        // Fields are joined by newlines in a fixed order with no trailing newline, and a constant
        // 81 line sits between the device id and the actual version code. Device strings are
        // lowercased with Locale.US, so the result does not change with the device language.
        return "Orbit-ATTEST-V1\n"
                + sessionId + '\n'
                + packageName + '\n'
                + signingFingerprintSha256 + '\n'
                + deviceId + '\n'
                + "81\n"
                + actualVersionCode + '\n'
                + nonce + '\n'
                + model.toLowerCase(Locale.US) + '\n'
                + manufacturer.toLowerCase(Locale.US) + '\n'
                + release.toLowerCase(Locale.US);
    }

    public static String buildHeartbeatPayload(long sequence,
                                               long timestampEpochMs,
                                               String sessionTag,
                                               String signature,
                                               boolean hasBlocking) {
        // Uses the same newline format; the signature is lowercased and the blocking flag becomes
        // 1 or 0.
        return "Orbit-HB-V1\n"
                + sessionTag + '\n'
                + sequence + '\n'
                + timestampEpochMs + '\n'
                + signature.toLowerCase(Locale.US) + '\n'
                + (hasBlocking ? "1" : "0");
    }

    public static JSONObject postJson(String url, JSONObject payload)
            throws Exception {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.method("POST", RequestBody.create(payload.toString(), JSON_MEDIA_TYPE));
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", "Orbit-Mobile/81");
        Request request = requestBuilder.build();
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A missing body is read as an empty string.
            String responseText = body == null ? "" : body.string();
            if (response.isSuccessful()) {
                // A successful response must carry a JSON object; an empty or non-object body
                // makes this constructor throw JSONException.
                return new JSONObject(responseText);
            }
            String detail = "";
            String code = "";
            try {
                // A non-JSON error body leaves detail and code empty, which leads to the generic
                // exception below.
                JSONObject rejection = new JSONObject(responseText);
                detail = rejection.optString("detail", "");
                code = rejection.optString("code", "");
            } catch (Exception ignored) {
            }
            int status = response.code();
            // Example: a 403 with detail blocked and a 50-character code gives
            // PolicyRejectedException(403, blocked, empty code). A 500, or a 4xx whose detail is
            // empty or longer than 200 characters, gives IllegalStateException.
            if (status >= 400 && status < 500
                    && !detail.isEmpty() && detail.length() <= 200) {
                throw new PolicyRejectedException(
                        status, detail, code.length() <= 40 ? code : "");
            }
            throw new IllegalStateException("Security API rejected request (" + status + ")");
        }
    }

    public static java.util.ArrayList<String> collectCapabilityNames(ScanReport report) {
        java.util.ArrayList<String> values = new java.util.ArrayList<>();
        for (SecurityFinding finding : report.findings) {
            // Empty codes are skipped; duplicates are kept.
            if (!finding.code.isEmpty()) {
                values.add(finding.code);
            }
        }
        java.util.Collections.sort(values);
        // Sorting comes before the cap, so with 40 codes the first 32 in sorted order are kept.
        return values.size() > 32
                ? new java.util.ArrayList<>(values.subList(0, 32)) : values;
    }

    public static String validatedBaseUrl() {
        String raw = "https://api.orbit.example";
        // All trailing slashes are stripped; a value ending in two slashes loses both.
        while (raw.endsWith("/")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        // An empty value returns empty rather than throwing.
        if (raw.isEmpty()) {
            return "";
        }
        // URI.create throws IllegalArgumentException for malformed syntax; a value without a
        // scheme or host fails the next check.
        java.net.URI uri = java.net.URI.create(raw);
        String scheme = uri.getScheme();
        if (uri.getHost() == null || scheme == null) {
            throw new IllegalArgumentException("Invalid ORBIT_SECURITY_API_URL");
        }
        if (!"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Security API must use HTTPS");
        }
        return raw;
    }

}
