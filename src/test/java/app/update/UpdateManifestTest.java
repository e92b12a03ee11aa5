/*
 * Tests UpdateManifest.parse on manifests built by two helpers. file makes an entry of size 4 with
 * an uppercase hash and a URL derived from its path. manifest makes a version-1 manifest issued a
 * second ago, valid one day, with minimum and latest builds both 81. The tests check which JSON
 * field lands in which ContentEntry or UpdateManifest member. They check which paths, case-only
 * duplicates, lifetimes and versions raise SecurityException. They also check that a latest build
 * above 81 needs an apk block with the right package and version code.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.backup.ContentEntry;
import app.backup.UpdateSession;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateManifestTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest; file sends it uppercased and
     * the parsed hash is expected back in lowercase.
     */
    static final String SHA = "ab".repeat(32);

    static JSONObject file(String path, String gpu, String profile) throws Exception {
        return new JSONObject().put("path", path).put("size", 4).put("url", "https://cdn.example/" + path)
                .put("gpu", gpu).put("profile", profile).put("sha256", SHA.toUpperCase());
    }

    static JSONObject manifest(JSONObject... files) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("manifest_version", 1).put("issued_at_ms", now - 1000)
                .put("expires_at_ms", now + 86_400_000L).put("minimum_mobile_build", 81)
                .put("latest_mobile_build", 81).put("game_version", "2.1").put("files", new JSONArray(files));
    }

    @Test
    public void parseFillsEachEntryByItsFieldNames() throws Exception {
        UpdateManifest parsed = UpdateManifest.parse(manifest(file("texdb/gta3.img", "DXT", "all"))
                .put("novedad", new JSONObject().put("id", "n1").put("titulo", "Nuevo")));
        // The parsed file entries are read from the permissions field as a list.
        ContentEntry entry = ((List<ContentEntry>) parsed.permissions).get(0);
        // fileName is the path's last segment, while path keeps the directory; the url becomes
        // source, and the gpu "DXT" is lowercased into normalizedName.
        assertEquals("gta3.img", entry.fileName);
        assertEquals("texdb/gta3.img", entry.path);
        assertEquals("https://cdn.example/texdb/gta3.img", entry.source);
        assertEquals(4, entry.size);
        assertEquals(SHA, entry.hash);
        assertEquals("dxt", entry.normalizedName);
        assertEquals("all", entry.normalizedType);
        // Minimum and latest builds are both 81 here, so these two assertions cannot tell which
        // member holds which.
        assertEquals(81, parsed.theme);
        assertEquals(81, parsed.requestCode);
        // With no apk block rationale stays null; when one is present it holds the UpdateSession.
        assertNull(parsed.rationale);
        // The novedad object's id ends up in positiveText; its titulo is not checked.
        assertEquals("n1", parsed.positiveText);
    }

    @Test
    public void parseRefusesUnsafeOrOverlappingFilesAndBadLifetimes() throws Exception {
        // A path with a ".." segment and one with a drive-style colon are both refused.
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(manifest(file("a/../b", "all", "all"))));
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(manifest(file("c:x", "all", "all"))));
        // "a.img" and "A.IMG" collide once case is ignored and are refused as overlapping; the
        // same path for two distinct gpus, dxt and pvr, parses.
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(
                manifest(file("a.img", "all", "lite"), file("A.IMG", "dxt", "all"))));
        UpdateManifest.parse(manifest(file("a.img", "dxt", "all"), file("a.img", "pvr", "all")));
        long now = System.currentTimeMillis();
        // Refused: an expiry one millisecond past, a lifetime of about 32 days, and
        // manifest_version 2.
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(manifest().put("expires_at_ms", now - 1)));
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(
                manifest().put("expires_at_ms", now + 32L * 24 * 3600 * 1000)));
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(manifest().put("manifest_version", 2)));
    }

    @Test
    public void newerBuildNeedsAMatchingOfficialApk() throws Exception {
        JSONObject apk = new JSONObject().put("url", "https://cdn.example/app.apk").put("size", 10)
                .put("sha256", SHA).put("package_name", "es.caldetro").put("version_code", 200082).put("mobile_build", 82);
        // A latest build of 82 without an apk block is refused.
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(manifest().put("latest_mobile_build", 82)));
        UpdateSession session = (UpdateSession) UpdateManifest.parse(manifest().put("latest_mobile_build", 82)
                .put("apk", apk)).rationale;
        // The apk's version_code is carried into the session unchanged.
        assertEquals(200082, session.versionCode);
        // Changing only the package name, or dropping version_code to 200081, makes the same apk
        // block fail.
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(manifest().put("latest_mobile_build", 82)
                .put("apk", new JSONObject(apk.toString()).put("package_name", "com.other"))));
        assertThrows(SecurityException.class, () -> UpdateManifest.parse(manifest().put("latest_mobile_build", 82)
                .put("apk", new JSONObject(apk.toString()).put("version_code", 200081))));
        // parseSha256 accepts uppercase hex with colon separators and returns the plain lowercase
        // digest, here "AB:" plus the remaining 62 characters giving SHA.
        assertTrue(UpdateManifest.parseSha256("AB:" + SHA.substring(2)).equals(SHA));
    }
}
