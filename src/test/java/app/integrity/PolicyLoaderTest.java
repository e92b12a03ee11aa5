/*
 * Checks that PolicyLoader runs the scan on its executor, stores the report as lastPolicy, reuses
 * it for requests within 60 s and scans again after that. A listener is registered before the
 * first request. settle waits for queued work and idles the main looper so results reach the
 * listener. The last case makes the scan throw and checks that the refresh still ends.
 */
package app.integrity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import app.voice.VoiceCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** J8: PolicyLoader.request → LaunchTask 0 → CryptoUtils.runScan → listeners, with the report cached for 60 s. */
@RunWith(RobolectricTestRunner.class)
public class PolicyLoaderTest {

    static void settle() throws Exception {
        PolicyLoader.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> codes(ScanReport report) {
        List<String> codes = new ArrayList<>();
        for (SecurityFinding finding : report.findings) codes.add(finding.code);
        return codes;
    }

    @Test
    public void aScanIsSharedAndReusedForAMinute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PolicyLoader.lastPolicy = null;
        VoiceCallback listener = new VoiceCallback(0, null);
        // The listener list is changed under the PolicyLoader class lock.
        synchronized (PolicyLoader.class) {
            PolicyLoader.listeners.add(listener);
        }

        PolicyLoader.request(context, listener);
        settle();
        ScanReport first = PolicyLoader.lastPolicy;
        assertNotNull(first);
        assertTrue(codes(first).toString(), codes(first).contains("POLICY_LOAD_FAILURE") && codes(first).contains("APK_SIGNATURE_INVALID"));
        // Once the scan has been delivered, no listener is left waiting.
        assertTrue(PolicyLoader.pendingListeners.isEmpty());

        // At 59 s the cached report is returned; at 61 s, past the minute, a new one replaces it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        PolicyLoader.request(context, listener);
        settle();
        assertSame(first, PolicyLoader.lastPolicy);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        PolicyLoader.request(context, listener);
        settle();
        assertNotSame(first, PolicyLoader.lastPolicy);

        // A scan that throws still ends the refresh, so the next request scans again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // This application context throws from getPackageName, so the scan fails during the
        // request.
        PolicyLoader.request(new ContextWrapper(context) {
            @Override public Context getApplicationContext() {
                return new ContextWrapper(context) {
                    @Override public String getPackageName() { throw new IllegalStateException("no package"); }
                };
            }
        }, listener);
        settle();
        assertTrue(PolicyLoader.pendingListeners.isEmpty());
        PolicyLoader.request(context, listener);
        settle();
        assertNotNull(PolicyLoader.lastPolicy);
        // Removes the listener so the static list does not carry it into other tests.
        PolicyLoader.removeListener(listener);
    }
}
