package app.integrity;

import android.content.Context;
import android.content.SharedPreferences;

import es.caldetro.game.SAMP;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Estado del escáner de seguridad ligado al juego.
 */
public final class SecurityController {
    public final SAMP game;
    /**
     * A single thread means scheduled tasks run one at a time and never overlap.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean checking = new AtomicBoolean(false);
    public int retryCount;

    /** Construye el controlador ligado al juego; el flag {@code offline_mode} se lee de prefs. */
    public SecurityController(SAMP app) {
        this.game = app;
        // This reads the same prefs file and key that policy loading uses for its offline
        // fallback.
        SharedPreferences prefs = app.getSharedPreferences("samp_settings", Context.MODE_PRIVATE);
        prefs.getBoolean("offline_mode", false);
    }

}
