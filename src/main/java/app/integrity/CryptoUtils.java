package app.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import es.caldetro.launcher.utils.SignatureChecker;

import keys.AttestationMaterial;
import severity.Severity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hashes, the signed envelopes of the security policy and the content manifest, the device key
 * used for attestation, and the security scan of the app and of the game folder.
 */
public abstract class CryptoUtils {
    private static final String DEVICE_KEY_ALIAS = "vidarol_device_attestation_v1_v200081";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    /**
     * Base64 X.509 SubjectPublicKeyInfo of the EC key that signs the policy and manifest envelopes.
     * The maker's key is not part of this code, so it is empty and every envelope is refused.
     */
    private static final String ENVELOPE_PUBLIC_KEY = "";

    // ---- Hashes ----

    /** Lower-case hex SHA-256 of the bytes. */
    public static String hash(byte[] data) {
        return toHex(sha256().digest(data));
    }

    public static String hexDigest(byte[] data) {
        return hash(data);
    }

    public static String hashIdentity(byte[] data) {
        return hash(data);
    }

    /** Fingerprint of an encoded public key (its SubjectPublicKeyInfo). */
    public static String fingerprint(byte[] encodedKey) {
        return hash(encodedKey);
    }

    /** Lower-case hex SHA-256 of the file's contents. */
    public static String hashFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return hashStream(input);
        }
    }

    /**
     * Compares two hex hashes after removing colons, trimming and lower-casing them, in time that
     * does not depend on where they differ. A null or empty side never matches.
     */
    public static boolean hashesMatch(String expected, String actual) {
        if (expected == null || actual == null) return false;
        String a = SecurityPolicy2.normalizeHash(expected);
        String b = SecurityPolicy2.normalizeHash(actual);
        if (a.isEmpty() || b.isEmpty()) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII), b.getBytes(StandardCharsets.US_ASCII));
    }

    public static boolean hashEquals(String expected, String actual) {
        return hashesMatch(expected, actual);
    }

    public static boolean matches(String expected, String actual) {
        return hashesMatch(expected, actual);
    }

    // ---- Signed envelopes ----

    /**
     * Checks an envelope {"payload": "&lt;JSON text&gt;", "signature": "&lt;base64&gt;"}: the
     * payload must be at most maxPayloadBytes of UTF-8 and carry a valid SHA256withECDSA signature
     * by the envelope key. Returns the parsed payload.
     */
    public static JSONObject verifySignedEnvelope(int maxPayloadBytes, String envelopeText)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        JSONObject envelope = new JSONObject(envelopeText);
        String payload = envelope.getString("payload");
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        if (payloadBytes.length == 0 || payloadBytes.length > maxPayloadBytes)
            throw new SecurityException("Signed payload is empty or too large");
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new SignatureException("Envelope signature is not base64");
        }
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(envelopePublicKey());
        verifier.update(payloadBytes);
        if (!verifier.verify(signatureBytes))
            throw new SignatureException("Envelope signature does not verify");
        return new JSONObject(payload);
    }

    public static JSONObject parseSigned(int maxPayloadBytes, String envelopeText)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        return verifySignedEnvelope(maxPayloadBytes, envelopeText);
    }

    private static PublicKey envelopePublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (ENVELOPE_PUBLIC_KEY.isEmpty())
            throw new InvalidKeySpecException("No envelope signing key is configured");
        byte[] encoded;
        try {
            encoded = Base64.decode(ENVELOPE_PUBLIC_KEY, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("Envelope signing key is not base64");
        }
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    // ---- Device key and attestation ----

    /**
     * Makes a new device key in the Android keystore with the challenge in its attestation. When
     * the server requires key attestation, a key whose chain holds no attestation certificate
     * above the leaf is refused.
     */
    public static AttestationMaterial createKeyAttestation(byte[] challenge, boolean requireKeyAttestation)
            throws GeneralSecurityException, IOException {
        AttestationMaterial material = createDeviceKey(challenge);
        if (requireKeyAttestation && material.attestationChain.size() < 2)
            throw new SecurityException("Key attestation is not available on this device");
        return material;
    }

    /**
     * Emulator mode: the attestation is whatever the emulator's keystore gives (often software
     * only). A keystore that cannot attest at all still gets a key, with its self-signed
     * certificate as the chain.
     */
    public static AttestationMaterial createEmulatorAttestation(byte[] challenge)
            throws GeneralSecurityException, IOException {
        try {
            return createDeviceKey(challenge);
        } catch (ProviderException e) {
            return createDeviceKey(null);
        }
    }

    /** Signs with the device key; the signature is base64 without line breaks. */
    public static String sign(byte[] payload) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        Key key = keyStore.getKey(DEVICE_KEY_ALIAS, null);
        if (!(key instanceof PrivateKey))
            throw new InvalidKeyException("Device key is missing");
        Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
        signer.initSign((PrivateKey) key);
        signer.update(payload);
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static AttestationMaterial createDeviceKey(byte[] challenge) throws GeneralSecurityException, IOException {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
        if (challenge != null) spec.setAttestationChallenge(challenge);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        generator.initialize(spec.build());
        KeyPair pair = generator.generateKeyPair();
        byte[] spki = pair.getPublic().getEncoded();
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        ArrayList<String> chain = new ArrayList<>();
        Certificate[] certificates = keyStore.getCertificateChain(DEVICE_KEY_ALIAS);
        if (certificates != null) {
            for (Certificate certificate : certificates) {
                chain.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
            }
        }
        return new AttestationMaterial(Base64.encodeToString(spki, Base64.NO_WRAP), fingerprint(spki), chain);
    }

    // ---- Scan ----

    /**
     * Scans the app and the game folder against the verified policy. Failures of a step become
     * findings, so a report always comes back: without a policy only the debugger, signature and
     * folder checks run.
     */
    public static ScanReport scan(Context context) {
        ScanReport report = new ScanReport();
        SecurityPolicy2 policy = null;
        try {
            policy = SecurityPolicy2.loadPolicy(context);
        } catch (Exception e) {
            report.add(new SecurityFinding(Severity.HIGH.level(), "POLICY_LOAD_FAILURE", null, true));
        }
        boolean blockDebugger = policy == null || policy.blockDebugger;
        if (Debug.isDebuggerConnected() || tracerPid() != 0) {
            report.add(new SecurityFinding((blockDebugger ? Severity.CRITICAL : Severity.WARNING).level(),
                    "DEBUGGER_OR_TRACER", null, blockDebugger));
        }
        if (!SignatureChecker.isJavaSignatureValid(context, context.getPackageName())) {
            report.add(new SecurityFinding(Severity.CRITICAL.level(), "APK_SIGNATURE_INVALID",
                    context.getApplicationInfo().sourceDir, true));
        }
        if (policy != null) scanNativeLibraries(context, policy, report);
        scanGameTree(context, policy, report);
        return report;
    }

    public static ScanReport runScan(Context context) {
        return scan(context);
    }

    public static ScanReport scanReport(Context context) {
        return scan(context);
    }

    /**
     * Compares the app's critical native libraries with the policy's hashes for the first ABI of
     * the device that the policy lists. A library that was not extracted is read from the APK.
     */
    private static void scanNativeLibraries(Context context, SecurityPolicy2 policy, ScanReport report) {
        String abi = null;
        Map<String, Set<String>> baseline = null;
        for (String candidate : Build.SUPPORTED_ABIS) {
            baseline = policy.criticalNativeHashes.get(candidate);
            if (baseline != null) {
                abi = candidate;
                break;
            }
        }
        if (baseline == null || baseline.isEmpty()) {
            report.add(new SecurityFinding(Severity.HIGH.level(), "NATIVE_BASELINE_MISSING", null, true));
            return;
        }
        ApplicationInfo info = context.getApplicationInfo();
        for (Map.Entry<String, Set<String>> entry : baseline.entrySet()) {
            String entryName = "lib/" + abi + "/" + entry.getKey();
            File extracted = info.nativeLibraryDir == null ? null : new File(info.nativeLibraryDir, entry.getKey());
            boolean fromApk = extracted == null || !extracted.isFile();
            String path = fromApk ? info.sourceDir + "!/" + entryName : extracted.getAbsolutePath();
            String actual;
            try {
                actual = fromApk ? hashApkEntry(info.sourceDir, entryName) : hashFile(extracted);
            } catch (IOException e) {
                report.add(new SecurityFinding(Severity.CRITICAL.level(), "CRITICAL_NATIVE_READ_FAILURE", path, true));
                continue;
            }
            if (actual == null) {
                report.add(new SecurityFinding(Severity.CRITICAL.level(), "CRITICAL_NATIVE_MISSING", path, true));
                continue;
            }
            boolean known = false;
            for (String expected : entry.getValue()) {
                if (hashesMatch(expected, actual)) known = true;
            }
            if (!known) {
                report.add(new SecurityFinding(Severity.CRITICAL.level(), "CRITICAL_NATIVE_HASH_MISMATCH", path, true));
            }
        }
    }

    /**
     * Walks the game folder. Files with a protected extension, or whose size matches a blocked
     * fingerprint, are hashed within the policy's byte budget: a blocked hash is reported, and so
     * is, in strict mode, a protected file whose hash the policy does not allow.
     */
    private static void scanGameTree(Context context, SecurityPolicy2 policy, ScanReport report) {
        String base = SecurityDialogs.getGameDirectory(context);
        File root = base == null ? null : new File(base);
        String[] top = root == null ? null : root.list();
        if (top == null || top.length == 0) {
            report.add(new SecurityFinding(Severity.HIGH.level(), "GAME_TREE_UNAVAILABLE", base, true));
            return;
        }
        if (policy == null) return;
        boolean strict = policy.strictWritableExecutables;
        int looseLevel = (strict ? Severity.HIGH : Severity.WARNING).level();
        int files = 0;
        long hashedBytes = 0;
        ArrayDeque<File> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            File[] children = pending.pop().listFiles();
            if (children == null) continue;
            for (File file : children) {
                if (file.isDirectory()) {
                    // A directory that resolves outside the game folder (a link) is not followed.
                    String canonical;
                    try { canonical = file.getCanonicalPath(); } catch (IOException e) { continue; }
                    if ((canonical + File.separator).startsWith(base)) pending.push(file);
                    continue;
                }
                if (++files > policy.maxScannedFiles) {
                    report.add(new SecurityFinding(Severity.HIGH.level(), "SCAN_FILE_LIMIT", base, true));
                    return;
                }
                String name = file.getName().toLowerCase(Locale.US);
                int dot = name.lastIndexOf('.');
                boolean protectedFile = dot >= 0 && policy.protectedExtensions.contains(name.substring(dot));
                long size = file.length();
                if (!protectedFile && !policy.blockedFingerprints.containsKey(size)) continue;
                hashedBytes += size;
                if (hashedBytes > policy.maxSuspiciousHashBytes) {
                    report.add(new SecurityFinding(Severity.HIGH.level(), "SCAN_HASH_BUDGET", base, true));
                    return;
                }
                String actual;
                try {
                    actual = hashFile(file);
                } catch (IOException e) {
                    report.add(new SecurityFinding(looseLevel, "SUSPICIOUS_FILE_READ_FAILURE", file.getAbsolutePath(), strict));
                    continue;
                }
                if (policy.blockedSha256.contains(actual)) {
                    report.add(new SecurityFinding(Severity.CRITICAL.level(), "BLOCKED_FILE_HASH", file.getAbsolutePath(), true));
                } else if (protectedFile && !policy.allowedWritableSha256.contains(actual)) {
                    report.add(new SecurityFinding(looseLevel, "UNKNOWN_WRITABLE_EXECUTABLE", file.getAbsolutePath(), strict));
                }
            }
        }
    }

    /** Hash of an entry inside the APK, or null when the APK has no such entry. */
    private static String hashApkEntry(String apkPath, String entryName) throws IOException {
        try (ZipFile apk = new ZipFile(apkPath)) {
            ZipEntry entry = apk.getEntry(entryName);
            if (entry == null) return null;
            try (InputStream input = apk.getInputStream(entry)) {
                return hashStream(input);
            }
        }
    }

    /** The tracer's pid from /proc/self/status, 0 when nothing traces this process. */
    private static int tracerPid() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.startsWith("TracerPid:")) return Integer.parseInt(line.substring(10).trim());
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return 0;
    }

    private static String hashStream(InputStream input) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = input.read(buffer)) != -1;) {
            digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }
}
