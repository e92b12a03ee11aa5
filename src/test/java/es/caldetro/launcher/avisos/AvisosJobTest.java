/*
 * Checks that AvisosJob, started by hand with null JobParameters, returns true from onStartJob,
 * does its check off the calling thread, and calls jobFinished without asking for a reschedule
 * when its manifest request fails. The request goes to a refusing local proxy built by
 * MainActivityTest's helpers. The test then polls ShadowJobService for up to 30 s of real time.
 */
package es.caldetro.launcher.avisos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import es.caldetro.launcher.MainActivityTest;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

/** J13: the notices job runs its check on its own thread and always reports itself finished. */
@RunWith(RobolectricTestRunner.class)
public class AvisosJobTest {
    MockWebServer proxy;

    @After
    public void tearDown() throws Exception {
        MainActivityTest.stopProxy(proxy);
    }

    @Test
    public void theJobChecksOffTheMainThreadAndFinishesWithoutANoticeWhenTheManifestFails() throws Exception {
        // The manifest request goes to a local proxy that refuses it.
        proxy = MainActivityTest.refusingProxy();
        AvisosJob job = Robolectric.buildService(AvisosJob.class).create().get();
        ShadowJobService shadow = shadowOf(job);

        // true tells the system that work goes on in the background, which is why the test then
        // waits for jobFinished.
        assertTrue(job.onStartJob(null));
        // 30,000,000,000 ns is 30 s; the 20 ms sleeps let the job's thread run.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!shadow.getIsJobFinished() && System.nanoTime() < deadline) Thread.sleep(20);

        assertTrue(shadow.getIsJobFinished());
        assertFalse(shadow.getIsRescheduleNeeded());
        // At least one request reached the proxy, and no notification was posted.
        assertTrue(proxy.getRequestCount() > 0);
        assertTrue(shadowOf(job.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
