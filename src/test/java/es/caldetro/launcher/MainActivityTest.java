/*
 * Tests MainActivity's tabs, its play button, its handling of the microphone and notification
 * permissions, and its entry gate. Most tests start the activity through behindGate, which
 * supplies the extra that onCreate checks and clears the activities started during setup. Network
 * work in the play check is routed through refusingProxy, and tearDown always clears it. Shared
 * preferences and VoiceChatGuard statics persist across activity instances, which the notification
 * and play-check tests rely on.
 */
package es.caldetro.launcher;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.integrity.VoiceChatGuard;

import es.caldetro.launcher.cuenta.CuentaActivity;
import es.caldetro.launcher.ui.fragment.FavoriteServersFragment;
import es.caldetro.launcher.ui.fragment.InformationPageFragment;
import es.caldetro.launcher.ui.fragment.SettingsPageFragment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One application for the whole test; its shadow grants permissions, and every activity built
     * here shares its preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that need it; it stays null otherwise, which stopProxy accepts.
     */
    private MockWebServer proxy;

    /** Starts MainActivity behind its gate: the extra under the key and value that onCreate itself reads. */
    public static ActivityController<MainActivity> behindGate() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(decode(-40951137103368L), decode(-41002676710920L));
        // setup() runs through resume, so anything onCreate starts or requests has already
        // happened when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Drops the activities started during setup, so getNextStartedActivity in a test returns
        // only what that test caused.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    /** A local proxy for all https requests that refuses every tunnel (tests must reach no outside host). */
    public static MockWebServer refusingProxy() throws Exception {
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Answers 502 to every request, including the CONNECT that opens an https tunnel,
                // so each https call fails at this server and is recorded for takeRequest.
                return new MockResponse().setResponseCode(502);
            }
        });
        proxy.start();
        // JVM-wide properties read by the default ProxySelector, so every client that uses it
        // tunnels through this server until they are cleared.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
        return proxy;
    }

    /** Undoes refusingProxy. */
    public static void stopProxy(MockWebServer proxy) throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // The properties are cleared even when proxy is null; shutdown happens only for a started
        // server.
        if (proxy != null) proxy.shutdown();
    }

    private static MainActivity startBehindGate() {
        return behindGate().get();
    }

    @After
    public void tearDown() throws Exception {
        stopProxy(proxy);
    }

    @Test
    public void theSplashsExtraFinishesTheScreenWithoutItsLayout() {
        // UpdateHandler kind 2 names the extra with other hidden ids than MainActivity reads.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(decode(-44795132833288L), decode(-44846672440840L));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The activity finishes in onCreate before inflating its layout, so startButton is never
        // assigned.
        assertTrue(activity.isFinishing());
        assertNull(activity.startButton);
    }

    private static Fragment tap(MainActivity activity, int id) {
        // Idling after the click lets the fragment transaction commit before the container is
        // read.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void eachTabShowsItsPageAndApplyReturnsToTheInformationPage() {
        MainActivity activity = startBehindGate();
        // The foreground colour marks the selected tab label; the other labels use the muted
        // colour.
        int current = ContextCompat.getColor(activity, R.color.foreground);
        assertTrue(tap(activity, R.id.chat_button) instanceof FavoriteServersFragment);
        // Tab indices, taken from the fragment each button shows: 0 is information, 1 is settings,
        // 2 is favorite servers.
        assertEquals(2, activity.currentTab);
        assertEquals(current, activity.tabLabels[2].getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.muted_foreground), activity.tabLabels[0].getCurrentTextColor());
        assertTrue(tap(activity, R.id.info_button) instanceof InformationPageFragment);
        assertEquals(0, activity.currentTab);
        assertTrue(tap(activity, R.id.faq_button) instanceof SettingsPageFragment);
        assertEquals(1, activity.currentTab);
        assertEquals(current, activity.tabLabels[1].getCurrentTextColor());
        // Apply on the settings page switches back to the information page and tab 0.
        assertTrue(tap(activity, R.id.btn_apply_settings) instanceof InformationPageFragment);
        assertEquals(0, activity.currentTab);
    }

    @Test
    public void playWithoutACharacterOpensTheAccountScreen() {
        MainActivity activity = startBehindGate();
        activity.startButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CuentaActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDeniedMicrophoneExplainsAndOffersTheSettingsOnlyWithoutRationale() {
        MainActivity activity = startBehindGate();
        String mic = Manifest.permission.RECORD_AUDIO;
        // 4071 is the microphone request code here; an empty results array is handled as a denial.
        activity.onRequestPermissionsResult(4071, new String[]{mic}, new int[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no rationale to show, the neutral button that opens the app settings is visible.
        View settings = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        // The package: URI of this app, which the app-details settings screen uses to pick the
        // app.
        assertEquals("package:" + activity.getPackageName(), intent.getData().toString());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        // -1 is PERMISSION_DENIED; once a rationale can be shown, the settings button is hidden.
        activity.onRequestPermissionsResult(4071, new String[]{mic}, new int[]{-1});
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // Other request codes (the notification prompt's 7318) are not handled here.
        activity.onRequestPermissionsResult(7318, new String[]{mic}, new int[]{-1});
        // The same dialog object means request code 7318 raised nothing new here.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aGrantedMicrophoneStartsThePlayCheck() throws Exception {
        // The check's first request (the content manifest) goes to a local proxy that refuses it.
        proxy = refusingProxy();
        // Cleared first because the flag is static and may still be set from an earlier test.
        VoiceChatGuard.micRunning.set(false);
        MainActivity activity = startBehindGate();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 is PERMISSION_GRANTED; the grant is also applied to the app, so later permission
        // checks agree.
        activity.onRequestPermissionsResult(4071, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals("Revisando la seguridad…", ShadowToast.getTextOfLatestToast());
        // Waiting on an empty task queued after the check lets the check finish first when the
        // executor runs tasks in order; the 30 s limit keeps a hang from blocking the run.
        VoiceChatGuard.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // When the check ends after the refused request, the running flag is cleared.
        assertFalse(VoiceChatGuard.micRunning.get());
        // The recorded CONNECT names the content host on port 443, which shows the check's request
        // went through this proxy.
        assertTrue(proxy.takeRequest(1, TimeUnit.SECONDS).getRequestLine().startsWith("CONNECT seguridad.kestrel.example:443"));
        // Runs whatever the check posted to the main thread before tearDown shuts the proxy down.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationsAreAskedOnlyWhileTheAskedFlagIsUnset() {
        MainActivity activity = startBehindGate();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first launch asks for notifications with request code 7318 and stores the asked flag
        // at once.
        assertEquals(7318, request.requestCode);
        assertEquals(decode(-23577994391048L), request.requestedPermissions[0]);
        assertTrue(app.getSharedPreferences(decode(-23393310797320L), 0)
                .getBoolean(decode(-23517864848904L), false));

        // onCreate reads the flag under another hidden id than it writes: set the one it reads.
        app.getSharedPreferences(decode(-23393310797320L), 0).edit()
                .putBoolean(decode(-23457735306760L), true).commit();
        activity = startBehindGate();
        // With the flag that onCreate reads now set, the second launch makes no permission
        // request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
