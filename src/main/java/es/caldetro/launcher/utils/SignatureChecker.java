/*
 * Compares SHA-256 fingerprints of signing certificates, from an installed package or from an APK
 * file on disk, against one expected value built by expectedSignature. Each check fetches the
 * signer list, hex-encodes the digest of every signer and tests it with CryptoUtils.matches. On
 * API 28 and later the list holds the APK content signers when there are several, and the
 * certificate history otherwise; older releases use the legacy signatures field.
 * isArchiveTrustedUpdate also checks the package name and version code before the signers.
 * isSignatureValid adds a native check on the matched fingerprint.
 */
package es.caldetro.launcher.utils;

import app.strings.StringDecoder;

import app.integrity.CryptoUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class SignatureChecker {

    private static final String TAG = StringDecoder.decode(-84875767639560L);

    private SignatureChecker() {}

    /**
     * Masking with 0xFF turns a signed byte such as -1 into 255 before formatting; the capacity
     * assumes two characters per byte.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.US, StringDecoder.decode(-84854292803080L), b & 0xFF));
        return sb.toString();
    }

    /**
     * Returns the hex fingerprint of the matching signer. It returns one of several fixed decoded
     * strings when no expected value is set, when no signer matches, or when the lookup or digest
     * fails.
     */
    public static String currentSignerSha256(Context context, String packageName) {
        try {
            String expected = expectedSignature();
            if (!expected.isEmpty()) {
                String matching = findMatchingSignerSha256(context, packageName, expected);
                return matching == null ? StringDecoder.decode(-83205025361416L) : matching;
            }
            return StringDecoder.decode(-83209320328712L);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // Log tag and message are decoded but not logged
            StringDecoder.decode(-83213615296008L);
            StringDecoder.decode(-83286629740040L);
        }
        return StringDecoder.decode(-83449838497288L);
    }

    /**
     * Replaces one decoded substring with another throughout, then trims and lowercases, so the
     * comparisons see a normalized value.
     */
    private static String expectedSignature() {
        StringDecoder.decode(-84244407447048L);
        String expected = StringDecoder.decode(-84527875288584L);
        expected = expected.replace(StringDecoder.decode(-84807048162824L), StringDecoder.decode(-84815638097416L)).trim();
        return expected.toLowerCase(Locale.US);
    }

    private static String findMatchingSignerSha256(Context context, String packageName, String expected)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        Signature[] signers;

        // With one signer the whole rotation history is checked, so a match with an older
        // certificate in that history also counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) return null;
            if (signingInfo.hasMultipleSigners()) {
                signers = signingInfo.getApkContentsSigners();
            } else {
                signers = signingInfo.getSigningCertificateHistory();
            }
        } else {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signers = info.signatures;
        }

        if (signers == null || signers.length == 0) {
            return null;
        }

        // One digest instance is reused for all signers; the first matching fingerprint is
        // returned and the rest are not checked.
        MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode(-84819933064712L));
        for (Signature signer : signers) {
            String current = bytesToHex(digest.digest(signer.toByteArray()));
            if (CryptoUtils.matches(expected, current)) {
                return current;
            }
            digest.reset();
        }
        return null;
    }

    /**
     * Same signer lookup, but it hashes only the first signer and returns decoded fallback strings
     * instead of null.
     */
    private static String firstSignerSha256(Context context, String packageName)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        Signature[] signers;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) return StringDecoder.decode(-84201457774088L);
            if (signingInfo.hasMultipleSigners()) {
                signers = signingInfo.getApkContentsSigners();
            } else {
                signers = signingInfo.getSigningCertificateHistory();
            }
        } else {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signers = info.signatures;
        }

        if (signers == null || signers.length == 0) {
            return StringDecoder.decode(-84205752741384L);
        }

        MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode(-84210047708680L));
        return bytesToHex(digest.digest(signers[0].toByteArray()));
    }

    /**
     * Passing null and -1 turns off both the package-name check and the version-code check.
     */
    public static boolean isArchiveSignatureValid(Context context, File apk) {
        return isArchiveTrustedUpdate(context, apk, null, -1L);
    }

    /**
     * Returns false on an empty expected value, a missing file, an unreadable archive, a wrong
     * package or version, or no matching signer. Exceptions inside the lookup are caught and also
     * give false.
     */
    public static boolean isArchiveTrustedUpdate(Context context, File apk, String expectedPackageName, long expectedVersionCode) {
        String expected = expectedSignature();
        if (expected.isEmpty()) return false;
        if (apk == null || !apk.isFile()) return false;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = readArchivePackageInfo(pm, apk);
            if (info == null) return false;
            // A null or empty expected package name skips this check.
            if (expectedPackageName != null && !expectedPackageName.isEmpty() && !expectedPackageName.equals(info.packageName)) {
                StringDecoder.decode(-83454133464584L);
                StringDecoder.decode(-83527147908616L);
                return false;
            }
            // An expected version code of zero or less skips the check. On API 28 and later the
            // long version code is compared, so expecting 42 against an archive that reports 41
            // fails.
            if (expectedVersionCode > 0
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode) != expectedVersionCode) {
                StringDecoder.decode(-83673176796680L);
                StringDecoder.decode(-83746191240712L);
                return false;
            }
            Signature[] signers;

            // The signer fields are filled only because readArchivePackageInfo requests the
            // matching flag for the API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = info.signingInfo;
                if (signingInfo == null) return false;
                if (signingInfo.hasMultipleSigners()) {
                    signers = signingInfo.getApkContentsSigners();
                } else {
                    signers = signingInfo.getSigningCertificateHistory();
                }
            } else {
                signers = info.signatures;
            }

            if (signers == null || signers.length == 0) return false;

            if (expected.isEmpty()) return false;
            MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode(-83909399997960L));
            for (Signature signer : signers) {
                String current = bytesToHex(digest.digest(signer.toByteArray()));
                if (CryptoUtils.matches(expected, current)) {
                    return true;
                }
                digest.reset();
            }
        } catch (Exception e) {
            StringDecoder.decode(-83943759736328L);
            StringDecoder.decode(-84016774180360L);
        }
        return false;
    }

    /**
     * True only when an installed signer matches; an empty expected value or a failed lookup gives
     * false.
     */
    public static boolean isJavaSignatureValid(Context context, String packageName) {
        String expected = expectedSignature();
        if (expected.isEmpty()) {
            StringDecoder.decode(-82367506738696L);
            StringDecoder.decode(-82440521182728L);
            return false;
        }
        try {
            return findMatchingSignerSha256(context, packageName, expected) != null;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            StringDecoder.decode(-82672449416712L);
            StringDecoder.decode(-82745463860744L);
            return false;
        }
    }

    /**
     * Needs both a match on the Java side and approval from the native check of that fingerprint.
     * An unloaded native library raises UnsatisfiedLinkError, which is caught and gives false.
     */
    public static boolean isSignatureValid(Context context, String packageName) {
        String expected = expectedSignature();
        try {
            String sha256 = findMatchingSignerSha256(context, packageName, expected);
            return sha256 != null && nativeCheckSignature(sha256);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | UnsatisfiedLinkError e) {
            StringDecoder.decode(-82930147454472L);
            StringDecoder.decode(-83003161898504L);
            return false;
        }
    }

    /**
     * getPackageArchiveInfo returns null for a file that cannot be parsed as a package, and the
     * caller treats that as failure.
     */
    private static PackageInfo readArchivePackageInfo(PackageManager pm, File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        }
        return pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    }

    /**
     * Implemented in a native library, which must already be loaded when isSignatureValid calls
     * it.
     */
    public static native boolean nativeCheckSignature(String sha256);
}
