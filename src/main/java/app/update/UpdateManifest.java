/*
 * Holds either permission-rationale arguments read from a Bundle or an update manifest parsed and
 * checked from JSON, reusing the same fields for both. parse validates the manifest version, time
 * window, build range, game version, optional APK block, optional release note and file list,
 * throwing SecurityException at the first broken rule. It then builds the result through the
 * five-argument constructor. In that form, theme holds the minimum build, requestCode the latest
 * build, rationale the UpdateSession or null, permissions a read-only list of ContentEntry, and
 * positiveText and negativeText the release id and title or null.
 */
package app.update;

import android.os.Bundle;

import app.backup.ContentEntry;
import app.backup.UpdateSession;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manifiesto de actualización; también guarda los parámetros del diálogo de justificación de permisos.
 */

public final class UpdateManifest
{
    /* --- FIELDS --- */

    public final Object permissions, rationale ;
    public final int theme ;
    public String positiveText, negativeText ;

    public final int requestCode ;

    /* --- CONSTRUCTOR --- */

    /**
     * Constructor a partir de los argumentos del diálogo de permisos
     */
    public UpdateManifest(Bundle bundle)
    {
        // Missing keys give null strings and 0 ints, following Bundle's defaults; getStringArray
        // returns null when the permissions key is absent.
        positiveText = bundle.getString("positiveButton") ;
        negativeText = bundle.getString("negativeButton") ;
        rationale    = bundle.getString("rationaleMsg") ;
        theme        = bundle.getInt("theme") ;
        requestCode  = bundle.getInt("requestCode") ;
        permissions  = bundle.getStringArray("permissions") ;
    }

    public static String parseSha256(String value) {
        // Colons are removed and letters lowercased, so 32 colon-separated byte pairs become the
        // required 64 hex characters; null becomes empty and fails the length check.
        String hash = value == null ? "" : value.replace(":", "").trim().toLowerCase(Locale.US);
        if (hash.length() != 64 || !hash.matches("[0-9a-f]{64}")) throw new SecurityException("Invalid SHA-256");
        return hash;
    }

    public static UpdateManifest parse(JSONObject value) throws JSONException {
        if (value.getInt("manifest_version") != 1) throw new SecurityException("Unsupported update manifest version");
        long now = System.currentTimeMillis(), issued = value.getLong("issued_at_ms"), expires = value.getLong("expires_at_ms");
        // All times are epoch milliseconds compared with the device clock; the issue time may be
        // at most 5 * 60000 = 300000 ms ahead of now.
        if (issued <= 0 || issued > now + 5 * 60_000) throw new SecurityException("Update manifest issue time is invalid");
        // The manifest must not have expired yet, must expire after its issue time, and may live
        // at most 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms; for example, a 32-day lifetime is
        // rejected.
        if (expires <= now || expires <= issued || expires - issued > 31L * 24L * 60L * 60L * 1000L) throw new SecurityException("Update manifest is expired or has an excessive lifetime");

        // latest_mobile_build defaults to the minimum, so a manifest that gives neither key means
        // build 1 for both.
        int requiredBuild = value.optInt("minimum_mobile_build", 1), targetBuild = value.optInt("latest_mobile_build", requiredBuild);
        // Builds must satisfy 1 <= minimum <= latest <= 46655.
        if (requiredBuild < 1 || targetBuild < requiredBuild || targetBuild > 46655) throw new SecurityException("Invalid mobile build range");
        String gameVersion = value.optString("game_version", "").trim();
        // The regex alone already requires 1 to 32 characters, drawn from letters, digits, dot,
        // underscore, plus and minus.
        if (gameVersion.isEmpty() || gameVersion.length() > 32 || !gameVersion.matches("[A-Za-z0-9._+-]{1,32}")) {
            throw new SecurityException("Invalid game version");
        }
        UpdateSession apk = null;
        JSONObject apkJson = value.optJSONObject("apk");
        if (apkJson != null) {
            String url = requireHttpsUrl(apkJson.getString("url"));
            long size = apkJson.getLong("size");
            String sha256 = parseSha256(apkJson.getString("sha256"));
            String packageName = apkJson.getString("package_name").trim();
            long versionCode = apkJson.getLong("version_code");
            int apkBuild = apkJson.getInt("mobile_build");
            // The APK size must be positive and at most 2 * 1024^3 = 2,147,483,648 bytes, and the
            // package name must equal the fixed expected one after trimming.
            if (size <= 0 || size > 2L * 1024L * 1024L * 1024L) throw new SecurityException("Invalid APK size");
            if (!"es.caldetro".equals(packageName)) throw new SecurityException("La actualización no es la app oficial de Luna Clara");
            if (apkBuild != targetBuild) throw new SecurityException("APK mobile build does not match latest_mobile_build");
            // The version code is tied to the build; for example, mobile build 82 must declare
            // 200082, and any other value throws.
            if (versionCode != 200000L + apkBuild || versionCode <= 0 || versionCode > 2_100_000_000L) {
                throw new SecurityException("La versión de la app no coincide con la esperada");
            }
            apk = new UpdateSession(url, size, sha256, packageName, versionCode);
        }
        String releaseId = null, releaseTitle = null;
        JSONObject novedad = value.optJSONObject("novedad");
        if (novedad != null) {
            releaseId = novedad.optString("id", "").trim();
            releaseTitle = novedad.optString("titulo", "").trim();
            // An id or title that is empty, too long or matched by the control-character pattern
            // drops the release note, setting both to null, instead of failing the whole manifest.
            if (releaseId.isEmpty() || releaseId.length() > 160 || releaseTitle.isEmpty() || releaseTitle.length() > 140
                    || releaseId.matches(".*\\p{Cntrl}.*") || releaseTitle.matches(".*\\p{Cntrl}.*")) {
                releaseId = releaseTitle = null;
            }
        }
        // Se necesita un APK más nuevo y el manifiesto no lo describe
        if (81 < targetBuild && apk == null) {
            throw new SecurityException("Hace falta una versión más nueva de Luna Clara, pero falta su información firmada");
        }
        ArrayList<ContentEntry> files = new ArrayList<>();
        Set<String> variantKeys = new HashSet<>();
        JSONArray raw = value.optJSONArray("files");
        if (raw != null) {
            // At most 20,000 file entries are accepted.
            if (raw.length() > 20_000) throw new SecurityException("Update manifest has too many files");
            long total = 0;
            for (int i = 0; i < raw.length(); i++) {
                JSONObject file = raw.getJSONObject(i);
                String path = file.getString("path").replace('\\', '/').trim();
                // Backslashes are turned into slashes before the checks, so both separator styles
                // are tested alike; absolute paths, NUL characters and colons are refused.
                if (path.isEmpty() || path.length() > 1024 || path.startsWith("/") || path.contains("\0") || path.contains(":")) {
                    throw new SecurityException("Invalid update path");
                }
                // Each segment is checked, so empty, dot and dot-dot segments, as in a//b or
                // a/../b, throw, and a path cannot climb upward.
                for (String part : path.split("/")) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..") || part.length() > 255) {
                        throw new SecurityException("Unsafe update path");
                    }
                }
                // When name is absent, it defaults to the last path segment, and it may not
                // contain either separator.
                String name = file.optString("name", new File(path).getName()).trim();
                if (name.isEmpty() || name.length() > 255 || name.contains("/") || name.contains("\\")) {
                    throw new SecurityException("Invalid file name");
                }
                long size = file.getLong("size");
                if (size < 0 || size > 4L * 1024L * 1024L * 1024L) throw new SecurityException("Invalid file size");
                // The overflow check runs before the addition; each file may be at most 4 GiB, and
                // the running total at most 64 GiB.
                if (Long.MAX_VALUE - total < size) throw new SecurityException("Update manifest total size overflow");
                total += size;
                if (total > 64L * 1024L * 1024L * 1024L) throw new SecurityException("Update manifest is excessively large");
                String url = requireHttpsUrl(file.getString("url"));
                String gpu = file.optString("gpu", "all").trim().toLowerCase(Locale.US);
                if (!gpu.equals("all") && !gpu.equals("dxt") && !gpu.equals("pvr") && !gpu.equals("etc")) {
                    throw new SecurityException("Invalid GPU selector");
                }
                String profile = file.optString("profile", "all").trim().toLowerCase(Locale.US);
                if (!profile.equals("all") && !profile.equals("lite") && !profile.equals("full")) {
                    throw new SecurityException("Invalid file profile");
                }
                // Each entry claims every (gpu, profile) pair it covers, keyed by its lowercased
                // path. For example, gpu all with profile lite claims dxt|lite, pvr|lite and
                // etc|lite, so a later entry for the same path with gpu pvr and profile all throws
                // on pvr|lite.
                String identity = path.toLowerCase(Locale.US);
                for (String variantGpu : new String[] { "dxt", "pvr", "etc" }) {
                    for (String variantProfile : new String[] { "lite", "full" }) {
                        boolean gpuMatches = gpu.equals("all") || gpu.equals(variantGpu);
                        boolean profileMatches = profile.equals("all") || profile.equals(variantProfile);
                        if (gpuMatches && profileMatches && !variantKeys.add(identity + "|" + variantGpu + "|" + variantProfile)) {
                            throw new SecurityException("Update manifest contains overlapping file variants");
                        }
                    }
                }
                String sha256 = parseSha256(file.getString("sha256"));
                files.add(new ContentEntry(name, sha256, size, path, url, gpu, profile));
            }
        }
        UpdateManifest manifest = new UpdateManifest(requiredBuild, targetBuild, gameVersion, apk, files);
        // The release id and title go into the two text fields and stay null when the release note
        // is absent or rejected.
        manifest.positiveText = releaseId;
        manifest.negativeText = releaseTitle;
        return manifest;
    }

    public static String requireHttpsUrl(String raw) {
        // URI.create throws IllegalArgumentException for malformed input, and this method does not
        // catch it.
        URI uri = URI.create(raw.trim());
        // The scheme must be https in any letter case, a host must be present, and any user-info
        // part is refused.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            throw new SecurityException("Update content must use HTTPS");
        }
        return uri.toString();
    }

    public UpdateManifest(
            int minimumMobileBuild,
            int latestMobileBuild,
            String gameVersion,
            UpdateSession apkSession,
            ArrayList<ContentEntry> files) {
        this.theme = minimumMobileBuild;
        this.requestCode = latestMobileBuild;
        rationale = apkSession;
        // The list is wrapped as a read-only view rather than copied.
        permissions = Collections.unmodifiableList(files);
    }

}
