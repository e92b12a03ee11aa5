package es.caldetro.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import app.crash.CrashLogger;
import app.integrity.LaunchGate;
import app.integrity.SecurityController;
import app.socialsdk.dispatch.DeferredTask;
import app.strings.StringDecoder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The game activity: launch gate, touch, back and exit, heartbeat. The engine's natives answer
 * defaults; app.integrity is instrumented too, so the launcher's gate and the game read one clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"es.caldetro.game", "app.integrity"})
public class SAMPTest {
    // Log tags of SAMP.onCreate's refusals (hidden strings read as their ids).
    static final String TOKEN_REFUSED = StringDecoder.decode(-13858483400200L);
    static final String SIGNATURE_REFUSED = StringDecoder.decode(-14047461961224L);

    final Context app = RuntimeEnvironment.getApplication();

    String log() throws Exception {
        File f = new File(CrashLogger.getLogDir(app), StringDecoder.decode(-26988198424072L));
        String text = f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
        f.delete();
        return text;
    }

    static <T extends SAMP> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).create();
    }

    /** The game as the engine keeps it once past the checks: launched (they refuse here) and left running. */
    static <T extends SAMP> T running(Class<T> type) {
        T game = launch(type, new Intent()).get();
        shadowOf(game).resetIsFinishing();
        return game;
    }

    @Test
    public void launchTokenIsSingleUseAndFreshThenTheSignatureCheckRefuses() throws Exception {
        Intent intent = LaunchGate.createLaunchIntent(app);
        SAMP game = launch(SAMP.class, intent).get();
        String entries = log();
        assertFalse(entries.contains(TOKEN_REFUSED));
        assertTrue(entries.contains(SIGNATURE_REFUSED));
        assertTrue(game.isFinishing());
        assertTrue(app.getSharedPreferences("vidarol_security_gate", 0).getAll().isEmpty());

        // The same token again, a token 61 s old, and no token at all stop at the gate.
        launch(SAMP.class, intent);
        assertTrue(log().contains(TOKEN_REFUSED));
        Intent stale = LaunchGate.createLaunchIntent(app);
        SharedPreferences gate = app.getSharedPreferences("vidarol_security_gate", 0);
        gate.edit().putLong("issued_at", gate.getLong("issued_at", 0) - 61_000L).commit();
        launch(SAMP.class, stale);
        assertTrue(log().contains(TOKEN_REFUSED));
        launch(SAMP.class, new Intent(app, SAMP.class));
        String last = log();
        assertTrue(last.contains(TOKEN_REFUSED));
        assertFalse(last.contains(SIGNATURE_REFUSED));
    }

    public static class HalfScale extends SAMP {
        @Override public float renderScaleX() { return 0.5f; }
        @Override public float renderScaleY() { return 2f; }
    }

    /** What went to multiTouchEvent4Ex: the four slots' pointer ids and coordinates. */
    static int[] slots(SAMP game, String name) throws Exception {
        Field f = SAMP.class.getDeclaredField(name);
        f.setAccessible(true);
        return (int[]) f.get(game);
    }

    static MotionEvent touch(int action, int... idXY) {
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = idXY[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesAreScaledToRenderSizeInFourPointerSlots() throws Exception {
        HalfScale game = running(HalfScale.class);
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        game.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 7, 100, 40));
        game.onTouchEvent(touch(secondDown, 7, 100, 40, 9, 300, 10));
        assertArrayEquals(new int[] {50, 150, 0, 0}, slots(game, "nativeTouchXs"));
        assertArrayEquals(new int[] {80, 20, 0, 0}, slots(game, "nativeTouchYs"));
        // Lifting the first finger frees its slot after the event; a new finger takes it.
        game.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 7, 100, 40, 9, 300, 10));
        game.onTouchEvent(touch(secondDown, 9, 300, 10, 4, 20, 20));
        assertArrayEquals(new int[] {4, 9, -1, -1}, slots(game, "nativeTouchPointerIds"));
        assertArrayEquals(new int[] {10, 150, 0, 0}, slots(game, "nativeTouchXs"));
    }

    @Test
    public void backLeavesAndTheExitOfAGameWhoseEngineNeverStartedKeepsTheProcess() {
        ActivityController<SAMP> controller = launch(SAMP.class, new Intent());
        SAMP game = controller.get();
        shadowOf(game).resetIsFinishing();
        game.onBackPressed(); // natives answer false: no native UI takes it, no combat lock
        assertTrue(game.isFinishing());
        // onDestroy must not run the process exit (salirComoQuit) for an engine that never started.
        controller.destroy();
        assertNull(SAMP.getInstance());
    }

    @Test
    public void heartbeatClosesTheGameOnceOnABlockingScan() {
        SAMP game = running(SAMP.class);
        SecurityController monitor = new SecurityController(game);
        // Here the scan always blocks: the APK signature check refuses.
        new DeferredTask(8, monitor).run();
        ShadowLooper.idleMainLooper();
        assertTrue(game.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falló la revisión de seguridad. Código de detección: "));
        shadowOf(game).resetIsFinishing();
        new DeferredTask(8, monitor).run();
        ShadowLooper.idleMainLooper();
        assertFalse(game.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());

        SecurityController stopped = new SecurityController(game);
        stopped.stopped.set(true);
        new DeferredTask(8, stopped).run();
        ShadowLooper.idleMainLooper();
        assertFalse(game.isFinishing());
    }
}
