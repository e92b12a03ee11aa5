/*
 * Indexes CA certificates by their subject name so that an issuer can be found for a certificate.
 * A lookup finds the CAs whose subject equals the certificate's issuer. It then returns the first
 * one whose public key verifies the certificate's signature.
 */
package okhttp3.internal.tls;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;

public final class CertificateIssuerIndex implements TrustRootIndex {
    public final LinkedHashMap certsBySubject;

    public CertificateIssuerIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        // Linked collections keep the caller's order, so candidates are tried in the order given.
        // Certificates that are equal collapse into one set entry.
        LinkedHashMap subjectMap = new LinkedHashMap();
        for (X509Certificate caCert : caCerts) {
            X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            Object certs = subjectMap.get(subjectX500Principal);
            if (certs == null) {
                certs = new LinkedHashSet();
                subjectMap.put(subjectX500Principal, certs);
            }
            ((Set) certs).add(caCert);
        }
        this.certsBySubject = subjectMap;
    }

    /** Returns the first CA certificate whose subject is the issuer and whose key verifies the given certificate. */
    @Override
    public final X509Certificate findByIssuerAndSignature(X509Certificate certificate) {
        X500Principal issuerX500Principal = certificate.getIssuerX500Principal();
        // The result is null when no CA has this issuer as its subject.
        Iterable candidates = (Set) this.certsBySubject.get(issuerX500Principal);
        if (candidates == null) {
            return null;
        }
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            X509Certificate candidate = (X509Certificate) it.next();
            try {
                // verify throws when the key does not match the signature. That exception is
                // swallowed and the next candidate is tried.
                certificate.verify(candidate.getPublicKey());
                return candidate;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two indexes are equal when their subject-to-certificate maps are equal.
        return obj == this || ((obj instanceof CertificateIssuerIndex) && Intrinsics.areEqual(((CertificateIssuerIndex) obj).certsBySubject, this.certsBySubject));
    }

    @Override
    public final int hashCode() {
        return this.certsBySubject.hashCode();
    }
}
