/*
 * Runnable whose behaviour is chosen by an action code: 0 recreates the activity, 1 runs the
 * pre-game checks and opens a security session, 2 and 3 show blocking dialogs, and any other code
 * shows a toast. Action 1 does network and keystore work off the UI thread and reports back by
 * posting new GameLaunchTask or DispatchTask instances through runOnUiThread. It posts action 2 on
 * a file failure, 3 on a policy failure and 4 on a scan failure, and 4 falls into the toast.
 * Action 0 relies on ActivityRecreator's reflected fields and methods and on
 * ActivityLifecycleTracker to follow the relaunch.
 */
package app.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import es.caldetro.launcher.utils.SignatureChecker;

import app.backup.ContentManifestLoader;
import app.backup.LauncherUtils;
import app.crash.CrashLogger;
import app.dispatch.DispatchTask;
import app.future.PackEntry;
import app.integrity.CryptoUtils;
import app.integrity.DialogClickListener;
import app.integrity.PolicyRejectedException;
import app.integrity.ScanReport;
import app.integrity.SecurityApi;
import app.integrity.SecurityPolicy;
import app.integrity.SecurityPolicy2;
import app.integrity.SecuritySession;
import app.integrity.VoiceChatGuard;
import account.SessionManager;
import severity.SeverityMapper;
import status.LaunchResult;
import keys.AttestationMaterial;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tareas del lanzador: recrear la actividad, revisar archivos y seguridad antes de jugar,
 * y mostrar los avisos de error.
 */
public final class GameLaunchTask implements Runnable {
    /**
     * Action code read once per run: 0 to 3 have their own branches, any other value shows the
     * toast.
     */
    public final int action;
    public final Activity activity;

    public GameLaunchTask(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        switch (this.action) {
            case 0: {
                // A finishing activity is left alone, since recreating it would restart a screen
                // that is going away.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 the plain platform recreate is used and no reflection is
                    // involved.
                    if (sdk >= 28) {
                        // La lectura inicializa ActivityRecreator.
                        Class activityThreadClass = ActivityRecreator.activityThreadClass;
                        activity.recreate();
                    } else {
                        // On 26 and 27 the relaunch path needs requestRelaunchMethod; without it
                        // the code skips straight to the plain recreate at the end.
                        boolean relaunchSdk = sdk == 26 || sdk == 27;
                        Method method = ActivityRecreator.requestRelaunchMethod;
                        if (!relaunchSdk || method != null) {
                            // At least one of the reflected performStop variants must exist,
                            // otherwise the custom path is skipped.
                            if (ActivityRecreator.performStopActivity2ParamsMethod != null
                                    || ActivityRecreator.performStopActivity3ParamsMethod != null) {
                                Object objWindowManager;
                                Object objPIP;
                                try {
                                    // objWindowManager holds the value of tokenField and objPIP
                                    // the value of mainThreadField; if either is null, the plain
                                    // recreate is used.
                                    objWindowManager = ActivityRecreator.tokenField.get(activity);
                                    if (objWindowManager == null) {
                                        activity.recreate();
                                        return;
                                    }
                                    objPIP = ActivityRecreator.mainThreadField.get(activity);
                                    if (objPIP == null) {
                                        activity.recreate();
                                        return;
                                    }
                                    Application application = activity.getApplication();
                                    // The tracker is registered before the relaunch so it can
                                    // observe the old instance being destroyed and paused.
                                    ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(activity);
                                    application.registerActivityLifecycleCallbacks(tracker);
                                    Handler handler = ActivityRecreator.mainHandler;
                                    // Posts a PackEntry built with code 1, the tracker and the
                                    // token, so it runs on the main handler after this call
                                    // returns.
                                    handler.post(new PackEntry(tracker, 1, objWindowManager));
                                    boolean useRelaunch = sdk == 26 || sdk == 27;
                                    try {
                                        if (useRelaunch) {
                                            // Example: on API 27 the relaunch method is invoked on
                                            // objPIP with the token; on API 24 relaunchSdk is
                                            // false, so it can be null and recreate is called
                                            // instead.
                                            method.invoke(objPIP, objWindowManager, null, null, 0, false, null, null, false, false);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        // The finally block always posts a PackEntry with code 2,
                                        // the application and the tracker. If invoke throws, that
                                        // post still happens, the empty catch swallows the error
                                        // and execution falls to the plain recreate below.
                                        handler.post(new PackEntry(application, 2, tracker));
                                    }
                                    return;
                                } catch (Throwable th) {
                                }
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
            }
            case 1: {
                // micRunning is set to false on every failure exit before the dialog action is
                // posted.
                AtomicBoolean atomicBoolean = VoiceChatGuard.micRunning;

                // Ajuste de preferencia de conexion (no reemplaza la validacion de archivos).
                if (activity.getSharedPreferences("samp_settings", 0).getBoolean("offline_mode", false)) {
                    activity.getSharedPreferences("samp_settings", 0).edit().putBoolean("offline_mode", false).apply();
                }

                // 1. Verificación obligatoria de los archivos del juego.
                try {
                    // Throws if the manifest cannot be fetched or the files do not match; any
                    // Exception leads to action 2, the repair dialog.
                    LauncherUtils.checkGameFiles(activity, ContentManifestLoader.fetchManifest(activity));
                } catch (Exception e) {
                    CrashLogger.writeLogEntry("Jugar", "Los archivos del juego no están listos", e);
                    atomicBoolean.set(false);
                    activity.runOnUiThread(new GameLaunchTask(activity, 2));
                    return;
                }

                // 2. Política de seguridad.
                if (!SecurityPolicy.refreshPolicy(activity)) {
                    CrashLogger.writeLogEntry("Jugar", "No se pudo verificar la política de seguridad", null);
                    atomicBoolean.set(false);
                    activity.runOnUiThread(new GameLaunchTask(activity, 3));
                    return;
                }

                // 3. Revisión de seguridad justo antes de entrar.
                ScanReport liveReport;
                try {
                    // Only RuntimeException is caught here; it leads to action 4, which hits the
                    // default toast.
                    liveReport = CryptoUtils.scan(activity);
                } catch (RuntimeException e) {
                    CrashLogger.writeLogEntry("Jugar", "Falló la revisión antes de entrar", e);
                    atomicBoolean.set(false);
                    activity.runOnUiThread(new GameLaunchTask(activity, 4));
                    return;
                }

                // 4. Con hallazgos bloqueantes no se abre la sesión.
                if (liveReport.hasBlocking()) {
                    // Blocking findings are handed to DispatchTask code 8 together with the
                    // report, and no network call is made.
                    activity.runOnUiThread(new DispatchTask(activity, 8, liveReport));
                    return;
                }

                // Sin bloqueo: abrir la sesión de seguridad (challenge + attest).
                LaunchResult result;
                try {
                    String baseUrl = SecurityApi.validatedBaseUrl();
                    // Each of these early exits posts its own DispatchTask code 9 failure and
                    // returns, so the common post at the end is not reached.
                    if (baseUrl.isEmpty()) {
                        result = LaunchResult.failure("El servicio de seguridad no está configurado.");
                        activity.runOnUiThread(new DispatchTask(activity, 9, result));
                        return;
                    }
                    SharedPreferences prefs = activity.getSharedPreferences("samp_settings", Context.MODE_PRIVATE);
                    String nickname = prefs.getString("nick_name", "");
                    if (nickname == null || nickname.isEmpty()) {
                        result = LaunchResult.failure("Escribe tu nombre de personaje antes de entrar.");
                        activity.runOnUiThread(new DispatchTask(activity, 9, result));
                        return;
                    }
                    String installId = SecuritySession.installId(activity);
                    String signerSha = SignatureChecker.currentSignerSha256(activity, activity.getPackageName());
                    if (signerSha.isEmpty()) {
                        result = LaunchResult.failure("No se pudo verificar la firma oficial de la app.");
                        activity.runOnUiThread(new DispatchTask(activity, 9, result));
                        return;
                    }
                    int policyVersion = SecurityPolicy2.loadPolicy(activity).policyVersion;
                    String reportDigest = SecurityApi.buildSignature(liveReport);

                    // Fingerprint de la llave del Keystore.
                    String keyFingerprint = "";
                    // The key fingerprint is optional: any keystore failure or a missing
                    // certificate leaves it empty and the challenge is still sent. The keystore
                    // has to be loaded before getCertificate works.
                    try {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        Certificate cert = keyStore.getCertificate("vidarol_device_attestation_v1_v200081");
                        if (cert != null) {
                            keyFingerprint = CryptoUtils.fingerprint(cert.getPublicKey().getEncoded());
                        }
                    } catch (Exception ignored) {}

                    // Paso 1: challenge.
                    JSONObject challengeBody = new JSONObject();
                    challengeBody.put("nickname", nickname);
                    challengeBody.put("build", 81);
                    challengeBody.put("install_id", installId);
                    challengeBody.put("package_name", activity.getPackageName());
                    challengeBody.put("signer_sha256", signerSha);
                    challengeBody.put("key_fingerprint", keyFingerprint);
                    JSONObject challengeReply = SecurityApi.postJson(baseUrl + "/v1/mobile/challenge", challengeBody);
                    // getString throws JSONException when challenge_id or challenge is absent,
                    // which ends in the generic catch with a cleared session.
                    String challengeId = challengeReply.getString("challenge_id");
                    String challenge = challengeReply.getString("challenge");
                    // When the server omits the flag, key attestation is required.
                    boolean requireKeyAttestation = challengeReply.optBoolean("require_key_attestation", true);

                    // Paso 2: firmar el challenge.
                    byte[] challengeData = Base64.decode(challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    if (challengeData.length < 16 || challengeData.length > 128) {
                        result = LaunchResult.failure("El servicio de seguridad respondió algo no válido.");
                        activity.runOnUiThread(new DispatchTask(activity, 9, result));
                        return;
                    }
                    boolean emulatorMode = activity.getSharedPreferences("samp_settings", Context.MODE_PRIVATE)
                            .getBoolean("modo_emulador", false);
                    final AttestationMaterial attestationMaterial;
                    // The modo_emulador preference selects emulator attestation instead of
                    // hardware key attestation, and the attest body is then flagged with
                    // emulator=true.
                    if (emulatorMode) {
                        attestationMaterial = CryptoUtils.createEmulatorAttestation(challengeData);
                    } else {
                        attestationMaterial = CryptoUtils.createKeyAttestation(challengeData, requireKeyAttestation);
                    }
                    // The signed payload uses the fingerprint from the attestation material, not
                    // the keystore fingerprint sent with the challenge.
                    String payload = SecurityApi.buildAttestationPayload(challengeId, challenge, installId, nickname, policyVersion,
                            activity.getPackageName(), signerSha, reportDigest, (String) attestationMaterial.keyFingerprint);
                    String signature = CryptoUtils.sign(payload.getBytes(StandardCharsets.UTF_8));

                    // Paso 3: attest.
                    JSONObject attestBody = new JSONObject();
                    attestBody.put("challenge_id", challengeId);
                    attestBody.put("install_id", installId);
                    attestBody.put("nickname", nickname);
                    attestBody.put("build", 81);
                    attestBody.put("policy_version", policyVersion);
                    attestBody.put("package_name", activity.getPackageName());
                    attestBody.put("signer_sha256", signerSha);
                    attestBody.put("report_digest", reportDigest);
                    // When this point is reached, the earlier hasBlocking check was false.
                    attestBody.put("blocked", liveReport.hasBlocking());
                    attestBody.put("highest_severity", SeverityMapper.severityName(liveReport.highestLevel()));
                    JSONArray findingCodes = new JSONArray();
                    for (String code : (ArrayList<String>) SecurityApi.collectCapabilityNames(liveReport)) {
                        findingCodes.put(code);
                    }
                    attestBody.put("finding_codes", findingCodes);
                    attestBody.put("public_key_spki", (String) attestationMaterial.publicKeySpki);
                    attestBody.put("key_fingerprint", (String) attestationMaterial.keyFingerprint);
                    attestBody.put("signature", signature);
                    // Token de identidad del registro, si existe.
                    String identityToken = SessionManager.identityToken(nickname);
                    // The identity token field is omitted entirely when none exists for this
                    // nickname.
                    if (identityToken != null) {
                        attestBody.put("identity_token", identityToken);
                    }
                    // Cadena de certificación de la llave.
                    JSONArray chainArray = new JSONArray();
                    for (String certB64 : (ArrayList<String>) attestationMaterial.attestationChain) {
                        chainArray.put(certB64);
                    }
                    attestBody.put("attestation_chain", chainArray);
                    if (emulatorMode) {
                        attestBody.put("emulator", true);
                    }
                    JSONObject attestResponse = SecurityApi.postJson(baseUrl + "/v1/mobile/attest", attestBody);
                    String sessionId = attestResponse.getString("session_id");
                    // The tag is upper-cased with Locale.US before validation, so lowercase
                    // replies pass. Example: "abcd2345efgh" becomes "ABCD2345EFGH" and matches,
                    // while any 0, 1, 8 or 9, or a length other than 12, fails.
                    String sessionTag = attestResponse.getString("session_tag").toUpperCase(Locale.US);
                    long expiresAt = attestResponse.getLong("expires_at_ms");
                    if (!sessionTag.matches("[A-Z2-7]{12}")) {
                        result = LaunchResult.failure("El servicio de seguridad entregó una sesión no válida.");
                        activity.runOnUiThread(new DispatchTask(activity, 9, result));
                        return;
                    }
                    // The session is stored only after the tag is validated; expiresAt comes from
                    // expires_at_ms.
                    SecuritySession.saveSession(expiresAt, activity, sessionId, sessionTag);
                    // The attestation level is read and then discarded.
                    attestResponse.optString("attestation_level", "unknown");
                    result = new LaunchResult("", true);
                } catch (PolicyRejectedException e) {
                    // Example: code 403, empty detail and reason "x" give "(HTTP 403): x". The
                    // user sees only the reason.
                    String mensaje = "El servicio de seguridad no aceptó la app (HTTP " + e.code
                            + (e.detail.isEmpty() ? "" : ", " + e.detail) + "): " + e.reason;
                    CrashLogger.writeLogEntry("Seguridad", mensaje, null);
                    // Both failure branches clear any stored session, so a failed attest never
                    // leaves an old session in use.
                    SecuritySession.clearSession(activity);
                    result = LaunchResult.failure(e.reason);
                } catch (Exception e) {
                    CrashLogger.writeLogEntry("Seguridad", "No se pudo abrir la sesión de seguridad", e);
                    SecuritySession.clearSession(activity);
                    result = LaunchResult.failure("No se pudo verificar esta app con el servicio de seguridad de Isla Clara.");
                }
                // Exactly one code 9 result reaches the UI: success, the rejection reason or the
                // generic failure.
                activity.runOnUiThread(new DispatchTask(activity, 9, result));
                return;
            }
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Preparar los archivos del juego");
                builder.setMessage("Descarga o repara los archivos del juego antes de jugar.");
                // The positive button hands the activity to DialogClickListener with code 6;
                // Cancel has no listener.
                builder.setPositiveButton("Descargar / reparar", new DialogClickListener(activity, 6));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                return;
            }
            case 3: {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setTitle("Política de seguridad no disponible");
                builder2.setMessage("No se pudo verificar la política de seguridad de Isla Clara. Revisa tu conexión y vuelve a intentarlo.");
                builder2.setPositiveButton("OK", null);
                // The user must press OK, because back or an outside touch cannot dismiss it.
                builder2.setCancelable(false);
                builder2.show();
                return;
            }
            default:
                // Reached by action 4 and by any unlisted code.
                Toast.makeText(activity, "No se pudo completar la revisión de seguridad.", Toast.LENGTH_LONG).show();
        }
    }
}
