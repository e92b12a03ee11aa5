/*
 * Drives the game session service under Robolectric through its static start helper, one create
 * and one start command, then checks the foreground notification it posts and how it reacts when
 * the task is removed. The intent that the helper queued on the application is fed back into
 * buildService, so the service receives exactly what iniciar produced. Notification details are
 * read from the ShadowService. The channel is looked up in the real NotificationManager, so it has
 * to exist by the time startCommand returns.
 */
package es.caldetro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

/** The game session service: its ongoing notification leads back to the game, and removing the task stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"es.caldetro.game"})
public class SesionServiceTest {

    @Test
    public void sessionNotificationReturnsToGameAndTaskRemovalStopsService() {
        Application app = RuntimeEnvironment.getApplication();
        SesionService.iniciar(app);
        // getNextStartedService pops the intent that iniciar queued on the application. If iniciar
        // started nothing, this is null and the next line fails with a NullPointerException rather
        // than an assertion.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SesionService.class.getName(), start.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1, the first start; the foreground
        // notification checked below is expected by the time it returns.
        ServiceController<SesionService> controller = Robolectric.buildService(SesionService.class, start).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());

        assertEquals(7451, service.getLastForegroundNotificationId());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("vidarol_sesion", notification.getChannelId());
        // Masking with FLAG_ONGOING_EVENT checks that this one bit is set, without tying the test
        // to the other flags the builder sets.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("vidarol_sesion");
        assertNotNull(channel);
        // getSavedIntent recovers the intent wrapped in the PendingIntent, so the tap target and
        // its flags are checked without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SAMP.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // onTaskRemoved is called directly; isStoppedBySelf then shows that the service called
        // stopSelf on itself rather than being stopped from outside.
        controller.get().onTaskRemoved(new Intent());
        assertTrue(service.isStoppedBySelf());
    }
}
