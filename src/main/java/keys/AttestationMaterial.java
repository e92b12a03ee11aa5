package keys;

import java.util.ArrayList;

/**
 * Public side of the device key made for one challenge, as the attest request carries it.
 */
public final class AttestationMaterial {
    /** Base64 of the key's X.509 SubjectPublicKeyInfo. */
    public final String publicKeySpki;
    /** Lower-case hex SHA-256 of the SubjectPublicKeyInfo. */
    public final String keyFingerprint;
    /** Base64 DER certificates of the key, leaf first. */
    public final ArrayList<String> attestationChain;

    public AttestationMaterial(String publicKeySpki, String keyFingerprint, ArrayList<String> attestationChain) {
        this.publicKeySpki = publicKeySpki;
        this.keyFingerprint = keyFingerprint;
        this.attestationChain = attestationChain;
    }
}
