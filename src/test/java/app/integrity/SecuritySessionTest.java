/*
 * Tests SecuritySession's stored values through a Robolectric-built SAMP activity. A malformed
 * install id is replaced by 32 lowercase hex characters, and later calls return that same id. A
 * session saved 60 s before expiry reads back, but saving one only 4 s from expiry clears the
 * session id and its tag while the install id stays.
 */
package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import es.caldetro.game.SAMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The security session that Play stores and the game reads, and the install id beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"es.caldetro.game"})
public class SecuritySessionTest {

    @Test
    public void aSessionCloseToExpiryIsClearedButTheInstallIdStays() {
        SAMP game = Robolectric.buildActivity(SAMP.class).get();
        SharedPreferences prefs = game.getSharedPreferences("vidarol_security_session", 0);
        // Seeds a value that fails the hex pattern, so installId must generate a replacement
        // rather than return it.
        prefs.edit().putString("install_id", "NOT-HEX").commit();
        String installId = SecuritySession.installId(game);
        assertTrue(installId, installId.matches("[0-9a-f]{32}"));
        assertEquals(installId, SecuritySession.installId(game));

        long now = System.currentTimeMillis();
        // The first argument is the expiry time in milliseconds; 60 s ahead is kept, while 4 s
        // ahead (line below) empties the session.
        SecuritySession.saveSession(now + 60_000L, game, "sesion-1", "ABCD2345EFGH");
        assertEquals("sesion-1", SecuritySession.sessionId(game));

        SecuritySession.saveSession(now + 4_000L, game, "sesion-2", "ABCD2345EFGH");
        assertEquals("", SecuritySession.sessionId(game));
        // The tag stored beside the session is wiped too, not only the id.
        assertEquals("", prefs.getString("session_tag", ""));
        assertEquals(installId, SecuritySession.installId(game));
        assertNotEquals("", installId);
    }
}
