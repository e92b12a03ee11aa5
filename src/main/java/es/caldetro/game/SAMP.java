/*
 * Gates game startup behind a launch-token handoff, signature checks, a security scan and a
 * session tag, then bridges Android input and lifecycle events to native game code. onCreate
 * checks a one-time token hash kept in preferences, which must have been issued within the last 60
 * seconds. It then builds the UI, calls initializeSAMP and schedules a recurring security check.
 * Key events go first to hardware text input, then to the native RML handler, and a per-key
 * capture table makes each key's release follow the path that consumed its press. Controller
 * analog motion becomes D-pad presses with repeat timing, and touch pointers are packed into four
 * fixed slots for multiTouchEvent4Ex; pause and destroy clear all of this state.
 */
package es.caldetro.game;

import app.socialsdk.dispatch.DeferredTask;

import window.WindowHelper;

import app.strings.StringDecoder;

import app.integrity.LaunchGate;
import app.integrity.SecurityController;
import app.integrity.ScanReport;
import app.integrity.CryptoUtils;
import app.integrity.SecuritySession;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.rockstargames.gtasa.GTASA;

import es.caldetro.game.ui.UI;
import es.caldetro.launcher.utils.SignatureChecker;

import app.crash.CrashLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class SAMP extends GTASA {
    private static final String TAG = StringDecoder.decode(-18535702785544L);
    /**
     * Fixed at four because multiTouchEvent4Ex takes exactly four coordinate pairs; a fifth
     * simultaneous pointer gets no slot and its position is never forwarded.
     */
    private static final int NATIVE_TOUCH_SLOTS = 4;
    /**
     * Capture table is indexed directly by key code, so codes outside 0..511 are never recorded
     * and their releases take the normal dispatch path.
     */
    private static final int RML_CAPTURED_KEY_SLOTS = 512;
    /**
     * NONE means no path owns the key, TEXT means its press was consumed as hardware text, and RAW
     * means the native RML handler consumed it; on release only RAW sends a release to native.
     */
    private static final byte RML_CAPTURE_NONE = 0;
    private static final byte RML_CAPTURE_TEXT = 1;
    private static final byte RML_CAPTURE_RAW = 2;
    /**
     * An axis must reach a magnitude of 0.65 to count as a direction: 0.7 gives 1, -0.5 gives 0.
     */
    private static final float RML_ANALOG_DEADZONE = 0.65f;
    /**
     * The first repeat comes 320 ms after a direction starts and later ones every 95 ms, but
     * repeats are only checked when a motion event arrives, so there is no timer.
     */
    private static final long RML_ANALOG_INITIAL_REPEAT_MS = 320L;
    private static final long RML_ANALOG_REPEAT_MS = 95L;
    /**
     * Set only after initializeSAMP returns; salirComoQuit does nothing until then.
     */
    private static volatile boolean sampIniciado;

    /**
     * Each test needs every bit of the class constant, so a source matching gamepad, D-pad or
     * joystick fully counts as a controller.
     */
    private static boolean isControllerSource(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * The primary (hat) axis wins whenever its magnitude is at least 0.5, otherwise the stick
     * fallback decides: hat 0 with stick -0.8 gives -1, while hat 1.0 with stick -0.9 gives 1.
     */
    private static int analogDirection(float primary, float fallback) {
        float value = Math.abs(primary) >= 0.5f ? primary : fallback;
        if (value <= -RML_ANALOG_DEADZONE) {
            return -1;
        }
        if (value >= RML_ANALOG_DEADZONE) {
            return 1;
        }
        return 0;
    }

    private static boolean isControllerKey(KeyEvent event) {
        return isControllerSource(event.getSource());
    }

    /**
     * Stays null until onCreate passes every check, which is why the input and lifecycle methods
     * guard it.
     */
    public UI ui;
    /**
     * Pointer id held by each slot, with -1 marking a free slot.
     */
    private final int[] nativeTouchPointerIds = new int[NATIVE_TOUCH_SLOTS];
    /**
     * Coordinates in render units, rebuilt from scratch on every touch event.
     */
    private final int[] nativeTouchXs = new int[NATIVE_TOUCH_SLOTS];
    private final int[] nativeTouchYs = new int[NATIVE_TOUCH_SLOTS];
    private final byte[] rmlCapturedKeys = new byte[RML_CAPTURED_KEY_SLOTS];
    /**
     * Last direction (-1, 0 or 1) sent for each axis; the next motion event compares against it to
     * decide whether to release or press.
     */
    private int rmlAnalogHorizontal;
    private int rmlAnalogVertical;
    /**
     * Event time at which the next repeat may fire, or 0 while the axis is centred.
     */
    private long rmlAnalogHorizontalRepeatAt;
    private long rmlAnalogVerticalRepeatAt;
    /**
     * Created at the end of a successful onCreate; onResume checks it for null, and onDestroy
     * shuts its executor down and drops it.
     */
    private SecurityController runtimeSecurityMonitor;
    /**
     * Held weakly so the static reference never keeps a destroyed activity alive; each onCreate
     * replaces it and only the owning instance clears it.
     */
    private static WeakReference<SAMP> currentInstance = new WeakReference<>(null);

    /**
     * Returns null before the first onCreate and after the owning activity is destroyed.
     */
    public static SAMP getInstance() {
        return currentInstance.get();
    }

    private void clearNativeTouchSlots() {
        Arrays.fill(nativeTouchPointerIds, -1);
        Arrays.fill(nativeTouchXs, 0);
        Arrays.fill(nativeTouchYs, 0);
    }

    /**
     * Linear search over the four slots, returning -1 when the pointer holds none.
     */
    private int findNativeTouchSlot(int pointerId) {
        for (int i = 0; i < nativeTouchPointerIds.length; i++) {
            if (nativeTouchPointerIds[i] == pointerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reuses an existing slot so repeated calls for one pointer never take two; otherwise takes
     * the first free slot, and returns -1 once all four are held.
     */
    private int obtainNativeTouchSlot(int pointerId) {
        int existing = findNativeTouchSlot(pointerId);
        if (existing >= 0) {
            return existing;
        }
        for (int i = 0; i < nativeTouchPointerIds.length; i++) {
            if (nativeTouchPointerIds[i] == -1) {
                nativeTouchPointerIds[i] = pointerId;
                return i;
            }
        }
        return -1;
    }

    /**
     * Also zeroes the slot's coordinates so a lifted finger's last position is not reported again.
     */
    private void releaseNativeTouchSlot(int pointerId) {
        int slot = findNativeTouchSlot(pointerId);
        if (slot >= 0) {
            nativeTouchPointerIds[slot] = -1;
            nativeTouchXs[slot] = 0;
            nativeTouchYs[slot] = 0;
        }
    }

    /**
     * Zeroing the directions means the next deflection counts as a fresh press, with its own
     * initial repeat delay.
     */
    private void resetRmlAnalogState() {
        rmlAnalogHorizontal = 0;
        rmlAnalogVertical = 0;
        rmlAnalogHorizontalRepeatAt = 0L;
        rmlAnalogVerticalRepeatAt = 0L;
    }

    /**
     * Sends a synthetic D-pad key with no modifiers, the controller flag set and repeat count 0; a
     * missing native binding returns false, so the caller treats it as not consumed.
     */
    private boolean sendRmlControllerDirection(int keyCode, boolean pressed) {
        try {
            return handleRmlUiKeyEvent(keyCode, pressed, 0, true, 0);
        } catch (UnsatisfiedLinkError ignored) {
            StringDecoder.decode(-17204262923784L);
            StringDecoder.decode(-17225737760264L);
            return false;
        }
    }

    /**
     * Builds the native modifier mask: Ctrl 1, Shift 2, Alt 4, Meta 8, plus 16, 32 and 64 for the
     * caps, num and scroll lock meta bits; Ctrl+Shift with caps lock on gives 1|2|16 = 19.
     */
    private static int rmlModifiers(KeyEvent event) {
        int modifiers = 0;
        if (event.isCtrlPressed()) {
            modifiers |= 1;
        }
        if (event.isShiftPressed()) {
            modifiers |= 2;
        }
        if (event.isAltPressed()) {
            modifiers |= 4;
        }
        if (event.isMetaPressed()) {
            modifiers |= 8;
        }
        int metaState = event.getMetaState();
        if ((metaState & 0x00100000) != 0) {
            modifiers |= 16;
        }
        if ((metaState & 0x00200000) != 0) {
            modifiers |= 32;
        }
        if ((metaState & 0x00400000) != 0) {
            modifiers |= 64;
        }
        return modifiers;
    }

    /**
     * Guards every read and write of the capture table against key codes outside its bounds.
     */
    private boolean validCapturedKeySlot(int keyCode) {
        return keyCode >= 0 && keyCode < rmlCapturedKeys.length;
    }

    /**
     * A 32-bit process loads one extra library before the other two; any UnsatisfiedLinkError
     * propagates to onCreate, which logs it, shows a toast and rethrows.
     */
    private void loadLibraries() {
        StringDecoder.decode(-12458324061704L);
        StringDecoder.decode(-12479798898184L);
        boolean is64BitProcess = android.os.Process.is64Bit();
        StringDecoder.decode(-12578583145992L);
        StringDecoder.decode(-12600057982472L);
        Arrays.toString(Build.SUPPORTED_ABIS);
        StringDecoder.decode(-12651597590024L);
        StringDecoder.decode(-12673072426504L);
        StringDecoder.decode(is64BitProcess ? -12750381837832L : -12780446608904L);
        StringDecoder.decode(-12810511379976L);
        String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;

        if (!is64BitProcess) {
            System.loadLibrary(StringDecoder.decode(-12896410725896L));
        }

        System.loadLibrary(StringDecoder.decode(-12952245300744L));
        System.loadLibrary(StringDecoder.decode(-12978015104520L));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        StringDecoder.decode(-13038144646664L);
        StringDecoder.decode(-13059619483144L);
        // Registers this activity before any check runs, so getInstance returns it even when
        // startup is later rejected.
        currentInstance = new WeakReference<>(this);
        // Each creation starts with no held pointers, no analog direction and no captured keys.
        clearNativeTouchSlots();
        resetRmlAnalogState();
        Arrays.fill(rmlCapturedKeys, RML_CAPTURE_NONE);
        boolean securityHandoffAccepted = false;
        String launchTokenValue = null;
        String launchTokenExpectedHash = null;
        long launchTokenIssuedAt = 0L;
        Intent bootIntent = getIntent();
        SecureRandom launchTokenRandom = LaunchGate.secureRandom;
        if (bootIntent != null) {
            launchTokenValue = bootIntent.getStringExtra("vidarol_launch_token");
        }
        if (bootIntent != null) {
            // Preferences are read only for a non-empty token; otherwise issuedAt stays 0 and the
            // handoff test below fails.
            if (launchTokenValue != null && !launchTokenValue.isEmpty()) {
                // The stored token hash is single-use: it is cleared as soon as it is read.
                SharedPreferences launchTokenPrefs = getSharedPreferences(
                        "vidarol_security_gate", MODE_PRIVATE);
                launchTokenExpectedHash = launchTokenPrefs.getString(
                        "token_hash", "");
                launchTokenIssuedAt = launchTokenPrefs.getLong(
                        "issued_at", 0L);
                // commit writes the cleared preferences synchronously before startup continues.
                launchTokenPrefs.edit().clear().commit();
            }
        }

        // Accepted only when the token was issued between 0 and 60000 ms ago: issued 30000 ms ago
        // passes, 61000 ms ago fails, and a future timestamp gives a negative age and fails.
        long tokenAgeMs = System.currentTimeMillis() - launchTokenIssuedAt;
        if (launchTokenIssuedAt > 0L
                && tokenAgeMs >= 0L
                && tokenAgeMs <= 60000L
                && launchTokenExpectedHash != null
                && !launchTokenExpectedHash.isEmpty()) {
            // launchTokenValue is non-null here, because issuedAt can only be positive after the
            // preferences were read for a non-empty token; the hashes are compared with
            // MessageDigest.isEqual over their ASCII bytes.
            String launchTokenActualHash = CryptoUtils.hash(
                    launchTokenValue.getBytes(StandardCharsets.UTF_8));
            securityHandoffAccepted = MessageDigest.isEqual(
                    launchTokenExpectedHash.getBytes(StandardCharsets.US_ASCII),
                    launchTokenActualHash.getBytes(StandardCharsets.US_ASCII));
        }

        // The Java-side signature result is taken before the native libraries load but only acted
        // on after super.onCreate.
        boolean signatureFromJava = SignatureChecker.isJavaSignatureValid(
                this, getPackageName());
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError error) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-13119749025288L),
                    StringDecoder.decode(-13145518829064L), error);
            Toast.makeText(this, StringDecoder.decode(-13343087324680L),
                    Toast.LENGTH_LONG).show();
            throw error;
        }
        // Native crash logging is installed only when external storage is available; a missing
        // binding is logged and startup continues.
        File crashLogDirectory = getExternalFilesDir(null);
        if (crashLogDirectory != null) {
            try {
                instalarRegistroNativo(crashLogDirectory.getAbsolutePath());
            } catch (UnsatisfiedLinkError error) {
                CrashLogger.writeLogEntry(StringDecoder.decode(-13613670264328L),
                        StringDecoder.decode(-13639440068104L), error);
            }
        }
        // super.onCreate runs before any rejection, so each rejection below logs, calls finish()
        // on a created activity and returns without starting the game.
        super.onCreate(savedInstanceState);
        if (!securityHandoffAccepted) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-13858483400200L),
                    StringDecoder.decode(-13884253203976L), null);
            finish();
            return;
        }
        if (!signatureFromJava) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-14047461961224L),
                    StringDecoder.decode(-14073231765000L), null);
            finish();
            return;
        }
        // A second signature check runs after the native libraries are loaded and fails with the
        // same log entry as the Java check.
        boolean nativeSignatureOk = SignatureChecker.isSignatureValid(this, getPackageName());
        if (!nativeSignatureOk) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-14047461961224L),
                    StringDecoder.decode(-14073231765000L), null);
            finish();
            return;
        }

        // Any blocking finding stops startup, with the report id added to both the log entry and
        // the toast.
        ScanReport initialSecurityScan = CryptoUtils.scan(this);
        if (initialSecurityScan.hasBlocking()) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-14236440522248L),
                    StringDecoder.decode(-14262210326024L) + initialSecurityScan.id, null);
            Toast.makeText(this, StringDecoder.decode(-14481253658120L) + initialSecurityScan.id,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        SharedPreferences nativeSecurityPrefs = getSharedPreferences(
                StringDecoder.decode(-14713181892104L), MODE_PRIVATE);
        boolean nativeDetectedInNativeLayer = nativeSecurityPrefs.getBoolean(
                StringDecoder.decode(-14773311434248L), false);
        // When the native layer has already recorded a detection, no session tag is sent and the
        // stored session is cleared. initializeSAMP's third argument, a trusted session, is the
        // flag's negation.
        if (!nativeDetectedInNativeLayer) {
            SecureRandom sessionRandom = SecuritySession.RANDOM;
            String securityTag;
            // The stored session tag is only reused while it has more than five seconds left.
            synchronized (SecuritySession.class) {
                SharedPreferences sessionPrefs = getSharedPreferences(
                        "vidarol_security_session", MODE_PRIVATE);
                // Example: a session that expires 4000 ms from now is cleared, which leaves the
                // tag empty and ends startup below.
                if (sessionPrefs.getLong("expires_at_ms", 0L) <= System.currentTimeMillis() + 5000L) {
                    SecuritySession.clearSession(this);
                    securityTag = "";
                } else {
                    securityTag = sessionPrefs.getString("session_tag", "");
                    if (securityTag == null) {
                        securityTag = "";
                    }
                }
            }
            // An empty tag means no usable stored session, so the game does not start.
            if (securityTag.isEmpty()) {
                CrashLogger.writeLogEntry(StringDecoder.decode(-14829146009096L),
                        StringDecoder.decode(-14854915812872L), null);
                finish();
                return;
            }
            // When native code rejects the tag, the stored session is cleared too so the same tag
            // is not offered again.
            if (!setSecuritySessionTag(securityTag)) {
                CrashLogger.writeLogEntry(StringDecoder.decode(-15009534635528L),
                        StringDecoder.decode(-15035304439304L), null);
                SecuritySession.clearSession(this);
                finish();
                return;
            }
        } else {
            SecuritySession.clearSession(this);
        }

        // The game files directory is required; without external storage startup ends here.
        File gameFilesDirectory = getExternalFilesDir(null);
        if (gameFilesDirectory == null) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-15164153458184L),
                    StringDecoder.decode(-15189923261960L), null);
            Toast.makeText(this, StringDecoder.decode(-15404671626760L),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Toast.makeText(this, StringDecoder.decode(-15842758290952L), Toast.LENGTH_LONG).show();
        // Both language preference files are deleted on every start when present.
        File defaultLanguagePreference = new File(
                gameFilesDirectory, StringDecoder.decode(-15945837506056L));
        File legacyLanguagePreference = new File(
                gameFilesDirectory, StringDecoder.decode(-15988787179016L));
        if (defaultLanguagePreference.exists()) {
            StringDecoder.decode(-16031736851976L);
            StringDecoder.decode(-16053211688456L);
            defaultLanguagePreference.delete();
        }
        if (legacyLanguagePreference.exists()) {
            StringDecoder.decode(-16134816067080L);
            StringDecoder.decode(-16156290903560L);
            legacyLanguagePreference.delete();
        }

        // The UI is built only after every check has passed, so any earlier exit leaves ui null.
        ui = new UI(this);
        ui.initializeUI();
        // The game path is the external files directory with a fixed suffix appended.
        String gameFilesPath = gameFilesDirectory.getAbsolutePath()
                .concat(StringDecoder.decode(-16237895282184L));
        StringDecoder.decode(-16246485216776L);
        StringDecoder.decode(-16267960053256L);
        // sampIniciado is set only when initializeSAMP returns normally; a missing binding ends
        // startup.
        try {
            initializeSAMP(ui, gameFilesPath, !nativeDetectedInNativeLayer);
            sampIniciado = true;
        } catch (UnsatisfiedLinkError error) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-16340974497288L),
                    StringDecoder.decode(-16366744301064L), error);
            Toast.makeText(this, StringDecoder.decode(-16547132927496L),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The first check runs 15 s after startup and each later one 15 s after the previous one
        // finishes; onResume also queues one immediate check.
        runtimeSecurityMonitor = new SecurityController(this);
        DeferredTask securityCheck = new DeferredTask(8, runtimeSecurityMonitor);
        runtimeSecurityMonitor.executor.scheduleWithFixedDelay(securityCheck, 15L, 15L, TimeUnit.SECONDS);
        SesionService.iniciar(this);
        PresenciaDiscord.iniciar(this);

        // Window mode is adjusted only on API 28 and above, with a separate helper from API 30.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowHelper.applyModeApi30(getWindow().getAttributes());
        } else if (Build.VERSION.SDK_INT >= 28) {
            WindowHelper.applyModeApi28(getWindow().getAttributes());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null event is reported as not handled.
        if (event == null) {
            return false;
        }
        // Back goes straight to default dispatch, so onBackPressed applies its own RML, UI and
        // combat handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }

        int action = event.getAction();
        // Only presses and releases go through the RML paths; any other action uses default
        // dispatch.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();
        byte capture = validCapturedKeySlot(keyCode)
                ? rmlCapturedKeys[keyCode]
                : RML_CAPTURE_NONE;

        // A release of a captured key is always consumed so the game never sees half of a press it
        // did not get; only RAW also sends a release to native, and the slot is then freed.
        if (action == KeyEvent.ACTION_UP && capture != RML_CAPTURE_NONE) {
            if (capture == RML_CAPTURE_RAW) {
                try {
                    handleRmlUiKeyEvent(keyCode, false, rmlModifiers(event),
                            isControllerKey(event), event.getRepeatCount());
                } catch (UnsatisfiedLinkError ignored) {
                    StringDecoder.decode(-16723226586632L);
                    StringDecoder.decode(-16744701423112L);
                }
            }
            if (validCapturedKeySlot(keyCode)) {
                rmlCapturedKeys[keyCode] = RML_CAPTURE_NONE;
            }
            return true;
        }

        // Non-controller presses are offered to hardware text input first; when it consumes one,
        // the key is marked TEXT so its release is swallowed.
        if (action == KeyEvent.ACTION_DOWN && !isControllerKey(event) && ui != null) {
            try {
                if (ui.handleRmlHardwareText(event)) {
                    if (validCapturedKeySlot(keyCode)) {
                        rmlCapturedKeys[keyCode] = RML_CAPTURE_TEXT;
                    }
                    return true;
                }
            } catch (UnsatisfiedLinkError ignored) {
                // Fall through to raw key handling while the bridge is unavailable.
                StringDecoder.decode(-16869255474696L);
                StringDecoder.decode(-16890730311176L);
            }
        }

        // The native key handler gets the press or release next; only a consumed press marks the
        // key RAW, and a consumed release of an uncaptured key returns true without marking
        // anything.
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        try {
            if (handleRmlUiKeyEvent(keyCode, pressed, rmlModifiers(event),
                    isControllerKey(event), event.getRepeatCount())) {
                if (action == KeyEvent.ACTION_DOWN && validCapturedKeySlot(keyCode)) {
                    rmlCapturedKeys[keyCode] = RML_CAPTURE_RAW;
                }
                return true;
            }
        } catch (UnsatisfiedLinkError ignored) {
            StringDecoder.decode(-17058234035720L);
            StringDecoder.decode(-17079708872200L);
        }

        // Keys the native layer declined fall through to default dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart() {
        StringDecoder.decode(-18054666448392L);
        StringDecoder.decode(-18076141284872L);
        super.onStart();
    }

    /**
     * Back is tried by the native RML handler, then passed to the UI, then checked against the
     * combat block; ui.onBackPressed runs even when the combat block then stops the default
     * action.
     */
    @Override
    public void onBackPressed() {
        try {
            if (handleRmlUiBackPressed()) {
                return;
            }
        } catch (UnsatisfiedLinkError ignored) {
            StringDecoder.decode(-17586515013128L);
            StringDecoder.decode(-17607989849608L);
        }
        if (ui != null) {
            ui.onBackPressed();
        }
        try {
            if (bloquearSalidaEnCombate()) {
                return;
            }
        } catch (UnsatisfiedLinkError ignored) {
            StringDecoder.decode(-17736838868488L);
            StringDecoder.decode(-17758313704968L);
        }
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        StringDecoder.decode(-18131975859720L);
        StringDecoder.decode(-18153450696200L);
        super.onRestart();
    }

    @Override
    public void onResume() {
        StringDecoder.decode(-18217875205640L);
        StringDecoder.decode(-18239350042120L);
        super.onResume();

        if (ui != null) {
            ui.onResumeEvent();
        }

        // One check is queued right away on each resume, alongside the 15-second schedule.
        if (runtimeSecurityMonitor != null) {
            DeferredTask securityCheck = new DeferredTask(8, runtimeSecurityMonitor);
            runtimeSecurityMonitor.executor.execute(securityCheck);
        }
    }

    /**
     * Clears all touch, capture and analog state so no key or pointer stays held across the pause;
     * a release arriving after resume finds no capture and takes the normal path.
     */
    @Override
    public void onPause() {
        StringDecoder.decode(-18299479584264L);
        StringDecoder.decode(-18320954420744L);
        notifyRmlUiActivityFocus(false);
        clearNativeTouchSlots();
        Arrays.fill(rmlCapturedKeys, RML_CAPTURE_NONE);
        resetRmlAnalogState();
        super.onPause();
    }

    /**
     * Focus changes are forwarded to native after the default handling.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        notifyRmlUiActivityFocus(hasFocus);
    }

    @Override
    public void onStop() {
        StringDecoder.decode(-18376788995592L);
        StringDecoder.decode(-18398263832072L);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        StringDecoder.decode(-18449803439624L);
        StringDecoder.decode(-18471278276104L);
        // La sesion de juego termina unicamente cuando la actividad propietaria
        // se destruye definitivamente.
        if (isFinishing() && !isChangingConfigurations()
                && currentInstance.get() == this) {
            // When sampIniciado is true, salirComoQuit ends the process through System.exit, so
            // the cleanup below runs only when the game never started or the activity is not
            // finishing.
            SesionService.detener(this);
            salirComoQuit();
        }
        ArtworkDownloadDialog.dismiss();
        clearNativeTouchSlots();
        resetRmlAnalogState();
        Arrays.fill(rmlCapturedKeys, RML_CAPTURE_NONE);
        if (runtimeSecurityMonitor != null) {
            // compareAndSet makes shutdownNow run only once, even if the stopped flag was set
            // elsewhere first.
            if (runtimeSecurityMonitor.stopped.compareAndSet(false, true)) {
                runtimeSecurityMonitor.executor.shutdownNow();
            }
            runtimeSecurityMonitor = null;
        }
        SesionService.detener(this);
        PresenciaDiscord.detener();
        // Only the registered owner clears the reference, so an older instance being destroyed
        // leaves a newer one's registration in place.
        SAMP currentOwner = currentInstance.get();
        if (currentOwner == this) {
            currentInstance.clear();
        }
        super.onDestroy();
    }

    /**
     * Only controller MOVE events are translated here; everything else goes to the default
     * handler.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && isControllerSource(event.getSource())) {
            boolean rmlOwnsController;
            try {
                // When native code does not own controller input, the analog state is reset so a
                // later return to the UI starts from centre, and the event goes to the game.
                rmlOwnsController = isRmlUiControllerInputActive();
            } catch (UnsatisfiedLinkError ignored) {
                StringDecoder.decode(-17380356582920L);
                StringDecoder.decode(-17401831419400L);
                rmlOwnsController = false;
            }
            if (!rmlOwnsController) {
                resetRmlAnalogState();
                return super.onGenericMotionEvent(event);
            }

            boolean consumed = false;
            int previousHorizontal = rmlAnalogHorizontal;
            int previousVertical = rmlAnalogVertical;
            int horizontal = analogDirection(
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_X));
            int vertical = analogDirection(
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                    event.getAxisValue(MotionEvent.AXIS_Y));
            long eventTime = event.getEventTime();

            // Example: the stick reaches -0.8 at t=1000, so LEFT is pressed and the next repeat is
            // due at 1320; a MOVE at 1330 repeats LEFT and moves the due time to 1425; recentring
            // releases LEFT and sets it to 0.
            if (horizontal != previousHorizontal) {
                if (previousHorizontal < 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_LEFT, false);
                } else if (previousHorizontal > 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_RIGHT, false);
                }
                if (horizontal < 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_LEFT, true);
                } else if (horizontal > 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_RIGHT, true);
                }
                rmlAnalogHorizontal = horizontal;
                rmlAnalogHorizontalRepeatAt = horizontal == 0
                        ? 0L : eventTime + RML_ANALOG_INITIAL_REPEAT_MS;
            } else if (horizontal != 0 && eventTime >= rmlAnalogHorizontalRepeatAt) {
                consumed |= sendRmlControllerDirection(horizontal < 0
                        ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, true);
                rmlAnalogHorizontalRepeatAt = eventTime + RML_ANALOG_REPEAT_MS;
            }

            if (vertical != previousVertical) {
                if (previousVertical < 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_UP, false);
                } else if (previousVertical > 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_DOWN, false);
                }
                if (vertical < 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_UP, true);
                } else if (vertical > 0) {
                    consumed |= sendRmlControllerDirection(KeyEvent.KEYCODE_DPAD_DOWN, true);
                }
                rmlAnalogVertical = vertical;
                rmlAnalogVerticalRepeatAt = vertical == 0
                        ? 0L : eventTime + RML_ANALOG_INITIAL_REPEAT_MS;
            } else if (vertical != 0 && eventTime >= rmlAnalogVerticalRepeatAt) {
                consumed |= sendRmlControllerDirection(vertical < 0
                        ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, true);
                rmlAnalogVerticalRepeatAt = eventTime + RML_ANALOG_REPEAT_MS;
            }

            // The event is consumed whenever either axis was or is deflected, even when native
            // declined it, so the game does not see stick motion while RML owns the controller.
            if (consumed || previousHorizontal != 0 || previousVertical != 0
                    || horizontal != 0 || vertical != 0) {
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * The UI sees every touch first, and its result does not stop the event from reaching the
     * native game and the default handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ui != null) {
            ui.onTouchEvent(event);
        }

        int maskedAction = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerCount = event.getPointerCount();
        // Pointer id of the pointer that caused this action, or -1 when the action index is out of
        // range.
        int actionPointerId = actionIndex >= 0 && actionIndex < pointerCount
                ? event.getPointerId(actionIndex) : -1;

        // Every pointer gets a slot before coordinates are built, so pointers that went down
        // earlier are forwarded too.
        for (int i = 0; i < pointerCount; i++) {
            obtainNativeTouchSlot(event.getPointerId(i));
        }

        int actionSlot = actionPointerId >= 0 ? findNativeTouchSlot(actionPointerId) : -1;
        // Rebuilt from zero on each event, so free slots always report 0,0.
        Arrays.fill(nativeTouchXs, 0);
        Arrays.fill(nativeTouchYs, 0);

        // Screen positions are scaled to render resolution: x 540 with a scale of 0.5 becomes 270.
        float scaleX = renderScaleX();
        float scaleY = renderScaleY();
        for (int i = 0; i < pointerCount; i++) {
            int slot = findNativeTouchSlot(event.getPointerId(i));
            if (slot >= 0 && slot < NATIVE_TOUCH_SLOTS) {
                nativeTouchXs[slot] = (int) (event.getX(i) * scaleX);
                nativeTouchYs[slot] = (int) (event.getY(i) * scaleY);
            }
        }

        // A MOVE whose action pointer has no slot is reported against slot 0, and a CANCEL is
        // forwarded even without a slot.
        if (actionSlot < 0 && maskedAction == MotionEvent.ACTION_MOVE) {
            actionSlot = 0;
        }
        if (actionSlot >= 0 || maskedAction == MotionEvent.ACTION_CANCEL) {
            try {
                multiTouchEvent4Ex(maskedAction, Math.max(actionSlot, 0),
                        nativeTouchXs[0], nativeTouchYs[0],
                        nativeTouchXs[1], nativeTouchYs[1],
                        nativeTouchXs[2], nativeTouchYs[2],
                        nativeTouchXs[3], nativeTouchYs[3]);
            } catch (UnsatisfiedLinkError ignored) {
                StringDecoder.decode(-17874277821960L);
                StringDecoder.decode(-17895752658440L);
            }
        }

        // Slots are freed only after forwarding, so native code gets the lift with the pointer's
        // last position.
        if (maskedAction == MotionEvent.ACTION_UP
                || maskedAction == MotionEvent.ACTION_POINTER_UP) {
            if (actionPointerId >= 0) {
                releaseNativeTouchSlot(actionPointerId);
            }
        } else if (maskedAction == MotionEvent.ACTION_CANCEL) {
            clearNativeTouchSlots();
        }

        // The result is always the default handler's, whether or not native code used the event.
        return super.onTouchEvent(event);
    }

    /**
     * Does nothing before the game has started; the presence shutdown's errors are ignored so the
     * process still ends.
     */
    public static void salirComoQuit() {
        if (!sampIniciado) { return; }
        try { PresenciaDiscord.detener(); } catch (Throwable ignored) {}
        terminarProceso();
    }

    /**
     * The third argument is the negation of the native-layer detection flag read in onCreate.
     */
    private native void initializeSAMP(UI ui, String gameDirectoryPath, boolean trustedSecuritySession);
    private native boolean setSecuritySessionTag(String tag);
    private static native void salirAhora();
    /**
     * Tries the native exit first, ignoring any error, then always calls System.exit(0).
     */
    public static void terminarProceso() { try { salirAhora(); } catch (Throwable ignored) {} System.exit(0); }
    private static native void instalarRegistroNativo(String crashLogDirectoryPath);
    private native boolean multiTouchEvent4Ex(
            int eventType, int primarySlot,
            int x0, int y0, int x1, int y1,
            int x2, int y2, int x3, int y3);
    private native void notifyRmlUiActivityFocus(boolean focused);
    private native boolean isRmlUiControllerInputActive();
    private native boolean bloquearSalidaEnCombate();
    private native boolean handleRmlUiKeyEvent(int keyCode, boolean pressed, int modifierFlags,
            boolean controllerDevice, int repeatCount);
    private native boolean handleRmlUiBackPressed();

}
