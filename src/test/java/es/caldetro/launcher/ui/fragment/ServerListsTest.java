/*
 * Robolectric tests for the favourite and hosted server lists: each test attaches a list fragment
 * to a bare AppCompatActivity, drives its search box and pull-to-refresh, and checks the adapter's
 * item count and rows. favourites writes the JSON file that the favourites list loads, so
 * rewriting it before a pull shows whether the refresh reads the file again. pull calls the
 * refresh listener that the fragment registered, as a finished swipe would.
 */
package es.caldetro.launcher.ui.fragment;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.backup.BackupUtils;
import app.backup.UpdateConfig;

import es.caldetro.launcher.R;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with its own
     * freshly set-up activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private <F extends Fragment> F show(F page) {
        // commitNow runs the transaction at once, so the fragment's views exist when it returns;
        // idling the main looper then runs any work the fragment posted while starting.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The favourites file under the names that the list reads it with. */
    private void favourites(String... addressAndName) throws Exception {
        JSONArray records = new JSONArray();
        // Arguments come in pairs, address at the even index and name at the odd one: four strings
        // give two records, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < addressAndName.length; i += 2) {
            records.put(new JSONObject().put(decode(-93933853666824L), addressAndName[i])
                    .put(decode(-93955328503304L), addressAndName[i + 1]));
        }
        BackupUtils.writeJson(new File(activity.getExternalFilesDir(null), decode(-93835069419016L)),
                new JSONObject().put(decode(-93890903993864L), records));
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.appAddres)).setText(text);
        activity.findViewById(R.id.buttonSearch).performClick();
    }

    /**
     * SwipeRefreshLayout keeps its listener in a private field, so reflection reads it; a renamed
     * field would make getDeclaredField throw NoSuchFieldException.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The fragment must have stopped the spinner by the time onRefresh returns.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void favouritesListTheFileSearchAndReloadOnPull() throws Exception {
        favourites("127.0.0.1:7777", "Alfa Rol", "127.0.0.1:7778", "Beta City");
        FavoriteServersFragment page = show(new FavoriteServersFragment());
        assertEquals(2, page.serverAdapter.getItemCount());
        RecyclerView list = activity.findViewById(R.id.cardList);
        // Measuring and laying out the RecyclerView makes it bind rows; without this,
        // getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Alfa Rol", ((TextView) list.getChildAt(0).findViewById(R.id.server_name)).getText().toString());

        // "beta" finds "Beta City", so the name filter ignores case.
        search("beta");
        assertEquals(1, page.serverAdapter.getItemCount());
        assertEquals("Beta City", ((UpdateConfig) page.serverAdapter.hosts.get(0)).apiPath);
        ((EditText) activity.findViewById(R.id.appAddres)).setText("7777");
        ((EditText) activity.findViewById(R.id.appAddres)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "7777" matches only the first record's address, and the IME search action filters just
        // as the button does.
        assertEquals("Alfa Rol", ((UpdateConfig) page.serverAdapter.hosts.get(0)).apiPath);
        search("");
        // An empty query shows both records again.
        assertEquals(2, page.serverAdapter.getItemCount());

        favourites("127.0.0.1:7777", "Alfa Rol", "127.0.0.1:7778", "Beta City", "127.0.0.1:7779", "Gamma");
        // With a third record in the file, a pull raises the count to 3, so the refresh reads the
        // file again rather than reusing the loaded list.
        pull(page.refreshLayout);
        assertEquals(3, page.serverAdapter.getItemCount());
    }

    @Test
    public void hostedListShowsTheGameServerAndOffersItToTheFavourites() throws Exception {
        HostedServersFragment page = show(new HostedServersFragment());
        // The hosted list shows one server without any file having been written.
        assertEquals(1, page.serverAdapter.getItemCount());
        UpdateConfig server = (UpdateConfig) page.serverAdapter.hosts.get(0);
        assertEquals(decode(-58221200600584L) + ":7777", server.host);
        search("nothing like it");
        assertEquals(0, page.serverAdapter.getItemCount());
        // After a search that matched nothing, a pull brings the one server back.
        pull(page.refreshLayout);
        assertEquals(1, page.serverAdapter.getItemCount());

        RecyclerView list = activity.findViewById(R.id.cardList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The list must be laid out first so that row 0 exists to be clicked.
        list.getChildAt(0).performClick();
        // addRecordIfAbsent writes and reads the records under two hidden ids, so it never adds.
        assertEquals("Ya está en favoritos", ShadowToast.getTextOfLatestToast());
        // Clicking the row leaves the favourites file on disk, even though the toast says nothing
        // was added.
        assertTrue(new File(activity.getExternalFilesDir(null), decode(-93598846217736L)).isFile());
    }
}
