/*
 * Collects SecurityFinding entries under a random id, and reports whether any of them blocks entry
 * and which level ranks highest, comparing levels through Severity.rank.
 */
package app.integrity;

import severity.Severity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

/** Resultado de una verificación de seguridad. */
public final class ScanReport {
    public static final SecureRandom RANDOM = new SecureRandom();
    public final String id;
    public final ArrayList<SecurityFinding> findings = new ArrayList<>();

    public ScanReport() {
        // The id is the prefix plus 6 random bytes written as 12 uppercase hex digits; for
        // example, the bytes 0x0A and 0xFF give "0AFF". Masking with 0xff makes a negative byte
        // print as two digits instead of a sign-extended value.
        byte[] bytes = new byte[6];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("AC-M-");
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format(Locale.US, "%02X", bytes[i] & 0xff));
        }
        this.id = sb.toString();
    }

    public void add(SecurityFinding finding) {
        findings.add(finding);
    }

    /** Nivel más alto entre los hallazgos; 1 si no hay ninguno. */
    public int highestLevel() {
        int max = 1;
        for (SecurityFinding finding : findings) {
            if (Severity.rank(finding.level) > Severity.rank(max)) max = finding.level;
        }
        return max;
    }

    public boolean hasBlocking() {
        for (SecurityFinding finding : findings) if (finding.blocking) return true;
        return false;
    }

}
