/*
 * Builds an immutable scanner policy from JSON. loadPolicy tries the verified remote policy first
 * and falls back to a bundled asset only when offline_mode is set in samp_settings. It then parses
 * blocked hashes, size-keyed fingerprints, allowed writable hashes, protected extensions and
 * per-ABI native hashes. Every hash goes through normalizeHash, and every collection is wrapped as
 * unmodifiable before it reaches the constructor. Numeric limits get defaults and lower bounds.
 */
package app.integrity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Política de seguridad que aplica el escáner.
 */
public final class SecurityPolicy2 {
    public final int policyVersion;
    public final boolean strictWritableExecutables;
    public final boolean blockDebugger;
    public final int maxScannedFiles;
    public final long maxSuspiciousHashBytes;
    public final Set<String> blockedSha256;
    public final Map<Long, Set<String>> blockedFingerprints;
    public final Set<String> allowedWritableSha256;
    public final Set<String> protectedExtensions;
    public final Map<String, Map<String, Set<String>>> criticalNativeHashes;

    /**
     * Stores each collection reference exactly as given, without copying or wrapping it;
     * loadPolicy passes unmodifiable views.
     */
    public SecurityPolicy2(int policyVersion,
                           boolean strictWritableExecutables,
                           boolean blockDebugger,
                           int maxScannedFiles,
                           long maxSuspiciousHashBytes,
                           Set<String> blockedSha256,
                           Map<Long, Set<String>> blockedFingerprints,
                           Set<String> allowedWritableSha256,
                           Set<String> protectedExtensions,
                           Map<String, Map<String, Set<String>>> criticalNativeHashes) {
        this.policyVersion = policyVersion;
        this.strictWritableExecutables = strictWritableExecutables;
        this.blockDebugger = blockDebugger;
        this.maxScannedFiles = maxScannedFiles;
        this.maxSuspiciousHashBytes = maxSuspiciousHashBytes;
        this.blockedSha256 = blockedSha256;
        this.blockedFingerprints = blockedFingerprints;
        this.allowedWritableSha256 = allowedWritableSha256;
        this.protectedExtensions = protectedExtensions;
        this.criticalNativeHashes = criticalNativeHashes;
    }

    public static SecurityPolicy2 loadPolicy(Context context) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences("samp_settings", Context.MODE_PRIVATE);
        // Read before the load because the fallback decision depends on it.
        boolean offline = prefs.getBoolean("offline_mode", false);

        JSONObject json;
        try {
            // Any exception from the remote load, checked or unchecked, leads to the branch below.
            json = SecurityPolicy.loadVerifiedPolicy(context);
        } catch (Exception remoteFailure) {
            // En modo sin conexión se usa la política incluida en el APK.
            if (!offline) {
                // Without offline mode, the load fails instead of using the asset.
                // SecurityException is unchecked, so it reaches the caller even though it is not
                // in the throws clause.
                throw new SecurityException(
                        "Hace falta la política de seguridad vigente de Ciudad Norte");
            }
            StringBuilder sb = new StringBuilder();
            // Read and parse errors from the asset reach the caller.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("security_policy.json"), StandardCharsets.UTF_8))) {
                String ln; while ((ln = r.readLine()) != null) sb.append(ln);
            }
            json = new JSONObject(sb.toString());
        }

        Set<String> blockedHashes = parseHashes(json.optJSONArray("blocked_sha256"));
        Map<Long, Set<String>> fingerprints = new HashMap<>();
        JSONArray fingerprintArray = json.optJSONArray("blocked_fingerprints");
        if (fingerprintArray != null) {
            for (int i = 0; i < fingerprintArray.length(); i++) {
                JSONObject item = fingerprintArray.optJSONObject(i);
                if (item == null) continue;
                // A fingerprint needs a non-empty hash and a size of zero or more. For example,
                // sha256 "AB:CD" with size 10 adds "abcd" both to the blocked set and to the set
                // under key 10. A missing size defaults to -1, so that entry is skipped.
                String sha256 = normalizeHash(item.optString("sha256", ""));
                long size = item.optLong("size", -1L);
                if (sha256.isEmpty() || size < 0L) continue;
                blockedHashes.add(sha256);
                fingerprints.computeIfAbsent(size, ignored -> new HashSet<>()).add(sha256);
            }
        }
        // The inner sets are wrapped here because the outer unmodifiable map alone would leave
        // them mutable.
        Map<Long, Set<String>> immutableFingerprints = new HashMap<>();
        for (Map.Entry<Long, Set<String>> entry : fingerprints.entrySet()) {
            immutableFingerprints.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
        }

        Set<String> allowedWritable = parseHashes(json.optJSONArray("allowed_writable_sha256"));
        Set<String> protectedExtensions = new HashSet<>();
        JSONArray extensionArray = json.optJSONArray("protected_extensions");
        if (extensionArray != null) {
            for (int i = 0; i < extensionArray.length(); i++) {
                // Each extension is trimmed, lower-cased and given a leading dot, so " SO " and
                // ".so" both become ".so".
                String ext = extensionArray.optString(i, "").trim().toLowerCase(Locale.US);
                if (ext.isEmpty()) continue;
                if (!ext.startsWith(".")) ext = "." + ext;
                protectedExtensions.add(ext);
            }
        }

        Map<String, Map<String, Set<String>>> criticalHashes = new HashMap<>();
        // The v2 key wins. The older key is read only when the v2 value is absent or is not an
        // object.
        JSONObject criticalObject = json.optJSONObject("critical_native_hashes_v2");
        if (criticalObject == null) {
            criticalObject = json.optJSONObject("critical_native_hashes");
        }
        if (criticalObject != null) {
            Iterator<String> abis = criticalObject.keys();
            while (abis.hasNext()) {
                String abi = abis.next();
                JSONObject fileMap = criticalObject.optJSONObject(abi);
                // A value for an ABI that is not an object is skipped.
                if (fileMap == null) continue;
                Map<String, Set<String>> filesForAbi = new HashMap<>();
                Iterator<String> files = fileMap.keys();
                while (files.hasNext()) {
                    String fileName = files.next();
                    Set<String> hashes = new HashSet<>();
                    // A file may map to an array of hashes or to a single string. For example,
                    // "libx.so": "AA" and "libx.so": ["AA"] both give the set {"aa"}.
                    JSONArray hashArray = fileMap.optJSONArray(fileName);
                    if (hashArray != null) {
                        for (int i = 0; i < hashArray.length(); i++) {
                            String hash = normalizeHash(hashArray.optString(i, ""));
                            if (!hash.isEmpty()) hashes.add(hash);
                        }
                    } else {
                        String hash = normalizeHash(fileMap.optString(fileName, ""));
                        if (!hash.isEmpty()) hashes.add(hash);
                    }
                    // A file with no usable hash is dropped. Its ABI is still kept, even if that
                    // leaves the ABI with an empty map.
                    if (!hashes.isEmpty()) {
                        filesForAbi.put(fileName, Collections.unmodifiableSet(hashes));
                    }
                }
                criticalHashes.put(abi, Collections.unmodifiableMap(filesForAbi));
            }
        }

        // Missing keys get these defaults: version 1, strict writable executables and debugger
        // blocking on, 50000 files and 512 MiB. The limits are raised to at least 100 files and 16
        // MiB, so a policy value of 10 files becomes 100.
        return new SecurityPolicy2(
                json.optInt("policy_version", 1),
                json.optBoolean("strict_writable_executables", true),
                json.optBoolean("block_debugger", true),
                Math.max(100, json.optInt("max_scanned_files", 50000)),
                Math.max(16 * 1024 * 1024L, json.optLong("max_suspicious_hash_bytes", 512L * 1024L * 1024L)),
                Collections.unmodifiableSet(blockedHashes),
                Collections.unmodifiableMap(immutableFingerprints),
                Collections.unmodifiableSet(allowedWritable),
                Collections.unmodifiableSet(protectedExtensions),
                Collections.unmodifiableMap(criticalHashes));
    }

    /**
     * Returns a mutable set so loadPolicy can add fingerprint hashes to it. A null array gives an
     * empty set, and entries that normalize to empty are skipped.
     */
    public static HashSet<String> parseHashes(JSONArray array) {
        HashSet<String> result = new HashSet<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            String normalized = normalizeHash(array.optString(i, ""));
            if (!normalized.isEmpty()) result.add(normalized);
        }
        return result;
    }

    /**
     * Strips colons and surrounding whitespace, then lower-cases the result. For example,
     * "AB:cd:EF " becomes "abcdef". Null becomes "", which every caller treats as no hash.
     */
    public static String normalizeHash(String raw) {
        return raw == null ? "" : raw.replace(":", "").trim().toLowerCase(Locale.US);
    }

}
