package es.caldetro.launcher;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;

import app.crash.CrashHandler;
import app.crash.CrashLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the application that the manifest names, as Android creates it. */
@RunWith(RobolectricTestRunner.class)
public class VidaRolAppTest {
    @Test
    public void installsTheCrashHandlerOnceAndCreatesTheChannel() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VidaRolApp);
        assertSame(app, CrashLogger.appContext);
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        assertFalse(handler.previousHandler instanceof CrashHandler);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(decode(-23921591774728L)));

        // A second start in the same process neither wraps the handler again nor fails. (The job
        // scheduler's service name is a hidden string: no scheduler is found, so job 7317 isn't.)
        app.onCreate();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
