/*
 * Filters a server list when the keyboard search action fires in a text field, for either the
 * favorites fragment (mode 0) or the hosted fragment (any other mode). Both branches run the same
 * steps on their fragment's servers list and serverAdapter: read the field, build a new list,
 * assign it to the adapter's hosts and call notifyDataSetChanged. The full list in servers is
 * never changed, so clearing the query restores every entry.
 */
package launcher.ui.actions;

import android.text.Editable;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import app.backup.UpdateConfig;

import es.caldetro.launcher.ui.fragment.FavoriteServersFragment;
import es.caldetro.launcher.ui.fragment.HostedServersFragment;

import java.util.ArrayList;
import java.util.Objects;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final int mode; // 0 = FavoriteServersFragment, otherwise HostedServersFragment
    public final Fragment fragment;
    public final TextInputEditText searchField;

    public SearchEditorActionListener(Fragment fragment, TextInputEditText searchField, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.searchField = searchField;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (mode) {
            case 0: {
                FavoriteServersFragment frag = (FavoriteServersFragment) fragment;
                // Returning false for other actions lets the editor apply its default handling;
                // the true below marks the search as consumed.
                if (actionId != 3) { // EditorInfo.IME_ACTION_SEARCH
                    return false;
                }
                Editable editable = searchField.getText();
                Objects.requireNonNull(editable);
                String searchText = editable.toString();
                ArrayList<UpdateConfig> filteredList = new ArrayList();
                // An empty query copies every server instead of filtering.
                if (searchText.isEmpty()) {
                    filteredList.addAll(frag.servers);
                } else {
                    String searchLower = searchText.toLowerCase();
                    for (UpdateConfig server : (ArrayList<UpdateConfig>) frag.servers) {
                        // Case-insensitive substring match on apiPath or host; e.g. the query
                        // "Lab" keeps a server whose host contains "lab", and a server matching
                        // both fields is still added once.
                        if (server.apiPath.toLowerCase().contains(searchLower) || server.host.toLowerCase().contains(searchLower)) {
                            filteredList.add(server);
                        }
                    }
                }
                // A new list object replaces the adapter's hosts, so the adapter never holds the
                // same list instance as servers.
                frag.serverAdapter.hosts = filteredList;
                frag.serverAdapter.notifyDataSetChanged();
                return true;
            }
            default: {
                HostedServersFragment frag = (HostedServersFragment) fragment;
                if (actionId != 3) {
                    return false;
                }
                Editable editable = searchField.getText();
                Objects.requireNonNull(editable);
                String searchText = editable.toString();
                ArrayList<UpdateConfig> filteredList = new ArrayList();
                if (searchText.isEmpty()) {
                    filteredList.addAll(frag.servers);
                } else {
                    String searchLower = searchText.toLowerCase();
                    for (UpdateConfig server : (ArrayList<UpdateConfig>) frag.servers) {
                        if (server.apiPath.toLowerCase().contains(searchLower) || server.host.toLowerCase().contains(searchLower)) {
                            filteredList.add(server);
                        }
                    }
                }
                frag.serverAdapter.hosts = filteredList;
                frag.serverAdapter.notifyDataSetChanged();
                return true;
            }
        }
    }
}
