package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.caldetro.game.R;
import es.caldetro.game.ui.widgets.adapter.ScoreboardAdapter;

/**
 * Player list over the game: server name, players online out of the maximum, a search field and
 * the rows. A second tap on the selected row reports that player to the listener. Closing it
 * drops the rows, so the game sends the list afresh each time it opens.
 */
public class Scoreboard {
    public interface Listener {
        void _sendScoreboardClick(int playerId);
    }

    public interface DoubleClickListener {
        void onDoubleClick(int playerId);
    }

    private final View layout;
    private final TextView host;
    private final TextView players;
    private final EditText search;
    private final ScoreboardAdapter adapter = new ScoreboardAdapter();
    private int maxPlayers;

    public Scoreboard(Activity act, Listener listener) {
        layout = act.getLayoutInflater().inflate(R.layout.scoreboard_layout, null);
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        host = layout.findViewById(R.id.scoreboard_host);
        players = layout.findViewById(R.id.scoreboard_players);
        search = layout.findViewById(R.id.scoreboard_search);
        RecyclerView list = layout.findViewById(R.id.scoreboard_list);
        list.setLayoutManager(new LinearLayoutManager(act, RecyclerView.VERTICAL, false));
        list.setAdapter(adapter);
        adapter.setOnDoubleClickListener(playerId -> listener._sendScoreboardClick(playerId));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        show(false);
    }

    public void show(boolean visible) {
        if (!visible) {
            adapter.clearPlayers();
            search.setText("");
            updatePlayers();
        }
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the player, or replaces the row of the same id.
     */
    public void addPlayer(int id, String colorHex, int score, int ping, String name) {
        adapter.addOrUpdatePlayer(new ScoreboardAdapter.PlayerData(id, name, score, ping, colorHex));
        updatePlayers();
    }

    public void setStats(String hostName, int maxPlayers) {
        this.maxPlayers = maxPlayers;
        host.setText(hostName);
        updatePlayers();
    }

    private void updatePlayers() {
        players.setText(layout.getResources().getString(R.string.scoreboard_players, adapter.getItemCount(), maxPlayers));
    }
}
