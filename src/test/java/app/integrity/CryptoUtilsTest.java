/*
 * Checks that signed envelopes, a cached policy file and the security scan are refused or flagged
 * the way a build without the maker's key sees them. Envelopes are JSON objects with payload and
 * signature fields. codes collects the finding codes and fails if any finding is not blocking.
 */
package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import severity.Severity;

/** The signed-envelope check and the scan that Play, repair and the scan cache rest on. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    final Context context = RuntimeEnvironment.getApplication();

    static String envelope(String payload, String signature) throws Exception {
        return new JSONObject().put("payload", payload).put("signature", signature).toString();
    }

    @Test
    public void signedEnvelopesAreRefusedWithoutTheMakersKey() throws Exception {
        long now = System.currentTimeMillis();
        String payload = new JSONObject().put("policy_version", 3).put("issued_at_ms", now)
                .put("expires_at_ms", now + 86_400_000L).toString();
        // The signature is 72 zero bytes in Base64 without line breaks, next to a payload that is
        // current in time.
        String signature = Base64.encodeToString(new byte[72], Base64.NO_WRAP);

        // With 1024 the check throws InvalidKeySpecException; with 16, parseSigned throws
        // SecurityException, even for an empty payload.
        assertThrows(InvalidKeySpecException.class, () -> CryptoUtils.verifySignedEnvelope(1024, envelope(payload, signature)));
        assertThrows(SecurityException.class, () -> CryptoUtils.parseSigned(16, envelope(payload, signature)));
        assertThrows(SecurityException.class, () -> CryptoUtils.parseSigned(16, envelope("", signature)));

        // A cached policy envelope is refused the same way, so the scan runs without a policy.
        Files.write(new File(context.getFilesDir(), "security_policy_verified.envelope.json").toPath(),
                envelope(payload, signature).getBytes(StandardCharsets.UTF_8));
        // The envelope written to the app's files folder gets the same two refusals through both
        // policy loaders.
        assertThrows(InvalidKeySpecException.class, () -> SecurityPolicy.loadVerifiedPolicy(context));
        assertThrows(SecurityException.class, () -> SecurityPolicy2.loadPolicy(context));
    }

    static List<String> codes(ScanReport report) {
        List<String> codes = new ArrayList<>();
        for (SecurityFinding finding : report.findings) {
            codes.add(finding.code);
            assertTrue(finding.code, finding.blocking);
        }
        return codes;
    }

    @Test
    public void withoutAVerifiedPolicyTheScanBlocksOnPolicySignatureAndMissingGameFolder() throws Exception {
        // With no game folder, the scan adds GAME_TREE_UNAVAILABLE to the policy and signature
        // codes and reaches CRITICAL.
        ScanReport empty = CryptoUtils.scan(context);
        assertTrue(codes(empty).toString(), codes(empty).containsAll(List.of("POLICY_LOAD_FAILURE", "APK_SIGNATURE_INVALID", "GAME_TREE_UNAVAILABLE")));
        assertEquals(Severity.CRITICAL.level(), empty.highestLevel());

        // mkdirs must create the data folder here, which confirms it was absent for the first
        // scan.
        assertTrue(new File(context.getExternalFilesDir(null), "data").mkdirs());
        List<String> withFolder = codes(CryptoUtils.scan(context));
        assertTrue(withFolder.toString(), withFolder.containsAll(List.of("POLICY_LOAD_FAILURE", "APK_SIGNATURE_INVALID")));
        // Only the folder finding goes away; the policy and signature findings still block.
        assertFalse(withFolder.contains("GAME_TREE_UNAVAILABLE"));
    }
}
