/*
 * Tests the launcher's information page inside MainActivity, which MainActivityTest.behindGate()
 * brings up. The cases cover the account and character labels read from the "vidarol_cuenta"
 * preferences, a server status query against a local UDP socket, playing with a held identity
 * token, an online account check through a proxy that refuses to connect, how InfoResponseHandler
 * saves a checked account, and the buttons that open other screens and links. Expected texts and
 * preference names come from decode calls, compared as they are.
 */
package es.caldetro.launcher.ui.fragment;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.activity.ResultDispatchTask;

import account.AccountSession;
import app.backup.BackupUtils;

import es.caldetro.launcher.MainActivity;
import es.caldetro.launcher.MainActivityTest;
import es.caldetro.launcher.R;
import es.caldetro.launcher.cuenta.CuentaActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import launcher.ui.actions.InfoResponseHandler;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InformationPageFragmentTest {
    // The character pattern is a hidden string: only its placeholder text matches it here.
    private static final String CHARACTER = decode(-54445924347400L);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the account screen writes its session, user and character to.
     */
    private final SharedPreferences account = app.getSharedPreferences("vidarol_cuenta", 0);
    /**
     * Set only by the test that needs a proxy; tearDown passes it on to
     * MainActivityTest.stopProxy.
     */
    private MockWebServer proxy;

    @After
    public void tearDown() throws Exception {
        MainActivityTest.stopProxy(proxy);
        AccountSession.clear(app);
    }

    private static InformationPageFragment page(MainActivity activity) {
        // The page is the fragment in R.id.fragmentContainer.
        return (InformationPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String message() {
        // The message view of the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void labelsFollowTheSignedInAccountAndCharacter() {
        ActivityController<MainActivity> controller = MainActivityTest.behindGate();
        InformationPageFragment page = page(controller.get());
        assertEquals(decode(-55017154997768L), text(page.binding.characterName));
        assertEquals(decode(-55077284539912L), text(page.binding.accountText));
        // No verified policy is cached (its signing key is not in the code).
        assertEquals(decode(-54244060884488L), text(page.binding.versionText));

        account.edit().putString("sesion", "tok").putString("usuario", "ana").commit();
        // The labels are refreshed on resume, so a pause and resume picks up the new preferences.
        controller.pause().resume();
        assertEquals(decode(-54871126109704L), text(page.binding.characterName));
        assertEquals(decode(-54952730488328L) + "ana", text(page.binding.accountText));

        account.edit().putString("personaje", "Juan_Perez").commit();
        controller.pause().resume();
        // The character name is shown with its underscore replaced by a space.
        assertEquals("Juan Perez", text(page.binding.characterName));
        assertEquals(decode(-54583363300872L) + "ana", text(page.binding.accountText));
    }

    @Test
    public void serverStatusOfALocalServerShowsOfflineWhileThePacketCharsetIsHidden() throws Exception {
        InformationPageFragment page = page(MainActivityTest.behindGate().get());
        // Bound to an ephemeral port on loopback so the query has a real destination.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Runs the query on the test thread, so the page is already updated when run()
            // returns.
            new ResultDispatchTask(page, "127.0.0.1", server.getLocalPort()).run();
            assertEquals(decode(-58560503016968L), text(page.binding.serverStatus));
            assertEquals(app.getColor(R.color.destructive), page.binding.serverStatus.getCurrentTextColor());
            assertEquals(decode(-58470308703752L), text(page.binding.serverText));
            assertEquals(decode(-58642107395592L), text(page.binding.infoValue));
            // ServerQuery builds no packet: the charset it encodes with is a hidden string.
            server.setSoTimeout(300);
            try {
                server.receive(new DatagramPacket(new byte[64], 64));
                throw new AssertionError("a packet reached the server");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void playWithAHeldCharacterSavesTheServerAndAsksForTheMicrophone() {
        synchronized (AccountSession.class) {
            AccountSession.token = "id";
            AccountSession.name = CHARACTER;
            // A token for CHARACTER that is valid for another 60 seconds lets the click play
            // without the account check.
            AccountSession.expiresAt = System.currentTimeMillis() + 60000;
        }
        account.edit().putString("personaje", CHARACTER).commit();
        InformationPageFragment page = page(MainActivityTest.behindGate().get());
        page.binding.optionRow1.performClick();
        assertEquals(CHARACTER, app.getSharedPreferences(decode(-55596975582728L), 0)
                .getString(decode(-55657105124872L), null));
        SharedPreferences server = app.getSharedPreferences(decode(-55760184339976L), 0);
        assertEquals(decode(-58221200600584L), server.getString(decode(-56305645186568L), null));
        // The port saved with the server is "7777".
        assertEquals("7777", server.getString(decode(-56327120023048L), null));
        assertTrue(message().contains("micrófono"));
    }

    @Test
    public void anOnlineAccountCheckThatCannotReachTheServiceOnlyWarns() throws Exception {
        proxy = MainActivityTest.refusingProxy();
        account.edit().putString("sesion", "tok").putString("personaje", CHARACTER).commit();
        InformationPageFragment page = page(MainActivityTest.behindGate().get());
        page.binding.optionRow1.performClick();
        // The first click starts the online check and marks the page busy.
        assertTrue(page.busy);
        assertEquals(decode(-55541141007880L), text(page.binding.loadingText));
        // A second click while busy adds no request, which the request count of 1 confirms.
        page.binding.optionRow1.performClick();
        assertTrue(proxy.takeRequest(20, TimeUnit.SECONDS).getRequestLine().startsWith("CONNECT cuentas.nexo.example:443"));
        // Polls for up to 500 × 20 ms, about ten seconds, draining the main looper each time so
        // the failure reaches the page.
        for (int i = 0; i < 500 && page.busy; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(page.busy);
        assertEquals(1, proxy.getRequestCount());
        assertEquals(decode(-58878330596872L), text(page.binding.loadingText));
        assertTrue(ShadowToast.showedToast(ShadowToast.getTextOfLatestToast()));
        // A check that cannot reach the service only shows a toast; no character is saved.
        assertNull(app.getSharedPreferences(decode(-55596975582728L), 0)
                .getString(decode(-55657105124872L), null));
    }

    @Test
    public void aCheckedAccountIsSavedUnlessAFlaggedCheckHasLevelBelowOne() throws Exception {
        InformationPageFragment page = page(MainActivityTest.behindGate().get());
        JSONObject details = new JSONObject().put(decode(-58981409811976L), "tok2")
                .put(decode(-59041539354120L), "2099-01-01T00:00:00Z");
        // The handler tests the account object under one hidden key and reads it under another.
        JSONObject reply = new JSONObject().put(decode(-58904100400648L), true)
                .put(decode(-58938460139016L), details).put(decode(-58959934975496L), details);
        SharedPreferences saved = app.getSharedPreferences(decode(-55596975582728L), 0);

        // With the last flag true and no level in the details, the handler shows a toast and saves
        // nothing.
        new InfoResponseHandler(page, reply, "Ana_Lopez", false, true).run();
        assertEquals(decode(-59329302162952L), ShadowToast.getTextOfLatestToast());
        assertNull(saved.getString(decode(-55657105124872L), null));

        // Once a level of 3 is present and the flag is false, the token, the admin level and the
        // character are all saved.
        details.put(decode(-59084489027080L), 3);
        new InfoResponseHandler(page, reply, "Ana_Lopez", false, false).run();
        assertEquals("tok2", AccountSession.token);
        assertEquals(3, account.getInt("admin_Ana_Lopez", 0));
        assertEquals("Ana_Lopez", saved.getString(decode(-55657105124872L), null));
    }

    @Test
    public void infoButtonsOpenTheAccountScreenTheLinksAndTheDiagnostics() {
        MainActivity activity = MainActivityTest.behindGate().get();
        InformationPageFragment page = page(activity);
        page.binding.optionRow0.performClick();
        // Row 0 opens the account screen; rows 5 and 6 open the two links from BackupUtils.
        assertEquals(CuentaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        page.binding.optionRow5.performClick();
        assertEquals(BackupUtils.primaryLinkUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        page.binding.optionRow6.performClick();
        assertEquals(BackupUtils.secondaryLinkUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        page.binding.optionRow4.performClick();
        // Row 4 shows a dialog whose message must contain "81".
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(message().contains("81"));
    }
}
