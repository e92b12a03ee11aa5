package es.caldetro.game;

import app.crash.CrashLogger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.caldavio.socialsdk.DiscordSocialSdkInit;

import app.socialsdk.dispatch.DeferredTask;

/**
 * Presencia en Discord a través del Social SDK nativo. Se activa con la actividad del juego y, desde un hilo propio,
 * envía un pulso cada PULSO_MS mientras esté activa.
 */
public final class PresenciaDiscord {
    public static final String AJUSTE = "discord_presencia";
    /** ID de la aplicación en Discord. */
    private static final long APLICACION = 0L;
    private static final long PULSO_MS = 500L;
    private static Handler handler;
    private static HandlerThread hilo;
    /** El hilo de la última sesión detenida, cuyo cierre nativo puede seguir pendiente. */
    private static HandlerThread cerrando;
    private static boolean activa;
    private PresenciaDiscord() {}
    /**
     * Does nothing while already active or without an activity. If the availability check, library
     * loading or setEngineActivity fails, activa stays false, so a later call tries again.
     */
    public static synchronized void iniciar(Activity actividad) {
        if (activa || actividad == null) return;
        try {
            if (!disponible(actividad)) return;
            System.loadLibrary("discord_partner_sdk");
            System.loadLibrary("vidaroldiscord");
            DiscordSocialSdkInit.class.getMethod("setEngineActivity", Activity.class).invoke(null, actividad);
        } catch (Throwable fallo) {
            CrashLogger.writeLogEntry("Discord", "No se pudo preparar la presencia de Discord", fallo);
            return;
        }
        // From here on, activa stays true even if nativoIniciar fails. In that case no pulses are
        // scheduled, and later iniciar calls return early until detener runs.
        activa = true;
        hilo = new HandlerThread("Montecielo-Discord");
        hilo.start();
        handler = new Handler(hilo.getLooper());
        final long inicio = System.currentTimeMillis();
        final HandlerThread anterior = cerrando;
        handler.post(() -> {
            try {
                // The previous session's close ends first, so it cannot end this new session.
                if (anterior != null) anterior.join();
                if (!nativoIniciar(APLICACION, inicio)) return;
            } catch (Throwable fallo) {
                CrashLogger.writeLogEntry("Discord", "No se pudo mostrar la presencia de Discord", fallo);
                return;
            }
            // The first pulse is posted only after nativoIniciar returns true, and, as in pulso,
            // only while this thread's session is still the active one.
            synchronized (PresenciaDiscord.class) {
                if (activa && handler != null && handler.getLooper().isCurrentThread()) handler.postDelayed(PresenciaDiscord::pulso, PULSO_MS);
            }
        });
    }
    public static synchronized void detener() {
        if (!activa) return;
        activa = false;
        final Handler h = handler;
        final HandlerThread t = hilo;
        handler = null;
        hilo = null;
        if (h == null || t == null) return;
        cerrando = t;
        // Pending pulses are dropped. The close runs on the same thread, so it comes after any
        // pulse already running.
        h.removeCallbacksAndMessages(null);
        // El cierre nativo se hace en el propio hilo de Discord; después se detiene el hilo.
        h.post(new DeferredTask(17, t));
    }
    /** Cierre en el hilo de Discord (DeferredTask 17): primero el nativo, después el hilo. */
    public static void quitThread(HandlerThread t) {
        try { nativoCerrar(); } catch (Throwable ignorado) {}
        t.quitSafely();
    }
    /** La presencia está activada en ajustes, el dispositivo es arm64-v8a y Discord está instalado. */
    public static boolean disponible(Context contexto) {
        SharedPreferences ajustes = contexto.getSharedPreferences("samp_settings", Context.MODE_PRIVATE);
        // The setting counts as on when it has never been stored.
        if (!ajustes.getBoolean(AJUSTE, true)) return false;
        String[] abis = Build.SUPPORTED_ABIS;
        // Only the primary ABI counts.
        if (abis.length == 0 || !"arm64-v8a".equals(abis[0])) return false;
        try {
            contexto.getPackageManager().getPackageInfo("com.caldavio", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ausente) {
            return false;
        }
    }

    private static void pulso() {
        try {
            nativoPulso();
            final String fallo = nativoError();
            if (fallo != null) CrashLogger.writeLogEntry("Discord", "Discord no aceptó la presencia: " + fallo, null);
        } catch (Throwable fallo) {
            CrashLogger.writeLogEntry("Discord", "Falló la presencia de Discord", fallo);
            return;
        }
        synchronized (PresenciaDiscord.class) {
            // Rescheduling happens under the class lock, so once detener has cleared handler no
            // further pulse is posted, and a pulse of a stopped session never posts to the
            // handler of a newer one. A thrown error ends the pulses.
            if (activa && handler != null && handler.getLooper().isCurrentThread()) handler.postDelayed(PresenciaDiscord::pulso, PULSO_MS);
        }
    }
    private static native boolean nativoIniciar(long aplicacion, long inicio);
    private static native void nativoPulso();
    private static native void nativoCerrar();
    private static native String nativoError();
}
