/*
 * Keeps the scoreboard's player list for a RecyclerView as a full list keyed by player id and a
 * visible list narrowed by a name search. Adding, updating or clearing players edits the full list
 * and then rebuilds the visible one by reapplying the last search text. The Filter finds matches
 * off the main thread and publishes them into the visible list. Both paths share one selected id:
 * it is cleared whenever its player drops out of view, its row shows a background, and a click on
 * the already selected row reports that id to the double-click listener.
 */
package es.caldetro.game.ui.widgets.adapter;

import app.strings.StringDecoder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import es.caldetro.game.R;
import es.caldetro.game.ui.widgets.Scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adaptador de la lista de jugadores de la scoreboard.
 */
public class ScoreboardAdapter extends RecyclerView.Adapter<ScoreboardAdapter.ViewHolder> implements Filterable {

    /**
     * Every player in insertion order, with at most one entry per id because addOrUpdatePlayer
     * replaces by id; it is the source for both rebuilds and filtering.
     */
    private final List<PlayerData> allPlayers = new ArrayList<>();
    /**
     * The rows actually bound: a subset of allPlayers in the same order, and the list that
     * RecyclerView positions index into.
     */
    private final List<PlayerData> visiblePlayers = new ArrayList<>();
    /**
     * Id of the highlighted row, or -1 for none; it is kept only while a player with that id is
     * visible.
     */
    private int selectedPlayerId = -1;
    /**
     * The search filter last run, trimmed and lower-cased; empty shows every player.
     */
    private volatile String filterText = "";
    /**
     * May be null, in which case clicking the selected row again does nothing.
     */
    private Scoreboard.DoubleClickListener onDoubleClickListener;

    /**
     * Encapsula los datos mostrados en una fila.
     */
    public static class PlayerData {

        private final int id;
        private final String name;
        private final int score;
        private final int ping;
        /**
         * Raw colour text, parsed only when a row is bound; it may be null.
         */
        private final String color;

        public PlayerData(int id, String name, int score, int ping, String color) {
            this.id = id;
            // A null name is replaced here with a fixed default string, so the name is not left
            // null.
            this.name = name != null ? name : StringDecoder.decode(-20532862578184L);
            this.score = score;
            this.ping = ping;
            this.color = color;
        }

        public String getColor() { return color; }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getPing() {
            return ping;
        }

        public int getScore() {
            return score;
        }
    }

    /**
     * Holder reutilizable para cada fila de jugador.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ShapeableImageView background;
        public final MaterialTextView id;
        public final MaterialTextView name;
        public final MaterialTextView score;
        public final MaterialTextView ping;

        public ViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.player_score_background);
            id = itemView.findViewById(R.id.player_score_id);
            name = itemView.findViewById(R.id.player_score_name);
            score = itemView.findViewById(R.id.player_score_score);
            ping = itemView.findViewById(R.id.player_score_ping);
        }
    }

    public ScoreboardAdapter() {
        // Row ids are player ids (see getItemId), so ids must stay unique among the visible
        // players.
        setHasStableIds(true);
    }

    /**
     * Linear scan of the full list that returns -1 when the id is absent; every add or update pays
     * this cost.
     */
    private int findPlayerIndex(int playerId) {
        for (int i = 0; i < allPlayers.size(); i++) {
            if (allPlayers.get(i).getId() == playerId) {
                return i;
            }
        }
        return -1;
    }

    private int findVisiblePlayerIndex(int playerId) {
        for (int i = 0; i < visiblePlayers.size(); i++) {
            if (visiblePlayers.get(i).getId() == playerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * El primer clic selecciona la fila; un segundo clic sobre la fila ya seleccionada avisa al listener.
     */
    private void invokeItemClick(ViewHolder holder, View itemView) {
        // The position is read at click time rather than captured at bind, so the row's current
        // position is used after the list changes.
        int adapterPosition = holder.getAdapterPosition();
        // A click that lands while the row is detached, or after the list has shrunk, is ignored.
        if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition < 0 || adapterPosition >= visiblePlayers.size()) {
            return;
        }

        PlayerData player = visiblePlayers.get(adapterPosition);
        int playerId = player.getId();

        if (selectedPlayerId != playerId) {
            selectedPlayerId = playerId;
            // Full redraw, so the previously selected row hides its background and the new one
            // shows it.
            notifyDataSetChanged();
            return;
        }

        if (onDoubleClickListener != null) {
            onDoubleClickListener.onDoubleClick(playerId);
        }
    }

    /**
     * Turns the player's colour text into an ARGB int, falling back to white for null, blank or
     * unparseable text.
     */
    private static int parsePlayerColor(String colorValue) {
        if (colorValue == null) return Color.WHITE;
        colorValue = colorValue.trim();
        if (colorValue.isEmpty()) return Color.WHITE;
        try {
            String c;
            // A recognised one- or two-character prefix is stripped before the remaining body is
            // matched.
            if (colorValue.startsWith(StringDecoder.decode(-20537157545480L))) {
                c = colorValue.substring(1);
            } else if (colorValue.startsWith(StringDecoder.decode(-20545747480072L)) || colorValue.startsWith(StringDecoder.decode(-20558632381960L))) {
                c = colorValue.substring(2);
            } else {
                c = colorValue;
            }
            if (c.matches(StringDecoder.decode(-20571517283848L))) {
                return Color.parseColor(StringDecoder.decode(-20635941793288L) + c);
            } else if (c.matches(StringDecoder.decode(-20644531727880L))) {
                String rgba = c;
                // Moves the last two characters to the front: body 11223344 becomes 44112233,
                // which is read as hex and narrowed to an int, so the trailing pair becomes the
                // alpha byte.
                String result = rgba.substring(6, 8) + rgba.substring(0, 6);
                return (int) Long.parseLong(result, 16);
            }
            // A body that matches neither pattern is passed to Color.parseColor with the original
            // trimmed text.
            return Color.parseColor(colorValue);
        } catch (IllegalArgumentException exception) {
            return Color.WHITE;
        }
    }

    private void rebuildVisiblePlayers() {
        visiblePlayers.clear();
        visiblePlayers.addAll(allPlayers);
        // Reapplies the text stored by the last filter run, so updates keep the current search.
        visiblePlayers.removeIf(player -> !filterText.isEmpty() && !player.getName().toLowerCase(Locale.ROOT).contains(filterText));
        // The players that the search filter keeps become visible. Selection is dropped only if
        // its id is no longer present.
        if (selectedPlayerId != -1 && findVisiblePlayerIndex(selectedPlayerId) < 0) {
            selectedPlayerId = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Añade un nuevo jugador o actualiza el existente con el mismo id.
     */
    public void addOrUpdatePlayer(PlayerData data) {
        if (data == null) {
            return;
        }

        int index = findPlayerIndex(data.getId());
        if (index >= 0) {
            // Replacing in place keeps the player's position and keeps ids unique.
            allPlayers.set(index, data);
        } else {
            allPlayers.add(data);
        }
        rebuildVisiblePlayers();
    }

    /**
     * Elimina todos los jugadores del adaptador.
     */
    public void clearPlayers() {
        allPlayers.clear();
        visiblePlayers.clear();
        // No players remain, so no selection can remain either.
        selectedPlayerId = -1;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Filtering runs on a worker thread, so it reads a copy taken here on the main thread.
        final List<PlayerData> players = new ArrayList<>(allPlayers);
        // Because of the copy, players added after getFilter is called are absent from this
        // filter's results; later rebuilds include them.
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                String filter = constraint == null
                        ? StringDecoder.decode(-20524272643592L)
                        : constraint.toString().trim().toLowerCase(Locale.ROOT);
                // Stored so that rebuildVisiblePlayers applies the same search on later updates;
                // the field is volatile because this method runs off the main thread.
                filterText = filter;

                List<PlayerData> filteredPlayers = new ArrayList<>();
                for (PlayerData player : players) {
                    String name = player.getName() != null
                            ? player.getName()
                            : StringDecoder.decode(-20528567610888L);

                    if (filter.isEmpty() || name.toLowerCase(Locale.ROOT).contains(filter)) {
                        filteredPlayers.add(player);
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filteredPlayers;
                results.count = filteredPlayers.size();
                return results;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the visible list wholesale, skipping any item that is not a PlayerData.
                visiblePlayers.clear();

                Object values = filterResults == null ? null : filterResults.values;
                if (values instanceof List) {
                    for (Object item : (List<?>) values) {
                        if (item instanceof PlayerData) {
                            visiblePlayers.add((PlayerData) item);
                        }
                    }
                }

                // Same rule as in rebuilds: the selection survives only if its player still
                // matches the search.
                if (selectedPlayerId != -1 && findVisiblePlayerIndex(selectedPlayerId) < 0) {
                    selectedPlayerId = -1;
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return visiblePlayers.size();
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= visiblePlayers.size()) {
            // An out-of-range position reports no id instead of throwing.
            return RecyclerView.NO_ID;
        }
        return visiblePlayers.get(position).getId();
    }

    /**
     * Define el listener para el doble clic.
     */
    public void setOnDoubleClickListener(Scoreboard.DoubleClickListener onDoubleClickListener) {
        this.onDoubleClickListener = onDoubleClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_scoreboard_player, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position < 0 || position >= visiblePlayers.size()) {
            return;
        }

        PlayerData player = visiblePlayers.get(position);
        // The colour is parsed on every bind, and the same colour tints all four text fields.
        int color = parsePlayerColor(player.getColor());
        holder.id.setTextColor(color);
        holder.name.setTextColor(color);
        holder.score.setTextColor(color);
        holder.ping.setTextColor(color);
        holder.id.setText(String.valueOf(player.getId()));
        holder.name.setText(player.getName());
        holder.score.setText(String.valueOf(player.getScore()));
        holder.ping.setText(String.valueOf(player.getPing()));
        // The background view marks the selected row.
        holder.background.setVisibility(player.getId() == selectedPlayerId ? View.VISIBLE : View.GONE);
        // A new listener is attached on each bind, replacing the one left from the holder's
        // previous row.
        holder.itemView.setOnClickListener(itemView -> invokeItemClick(holder, itemView));
    }

    /**
     * Actualiza score y ping de un jugador existente.
     */
    public void updatePlayer(int playerId, int score, int ping) {
        // Unknown ids are ignored; this method never adds a player.
        int index = findPlayerIndex(playerId);
        if (index < 0) {
            return;
        }

        PlayerData current = allPlayers.get(index);
        // PlayerData has only final fields, so a new instance is built that keeps the id, name and
        // colour.
        allPlayers.set(index, new PlayerData(current.getId(), current.getName(), score, ping, current.getColor()));
        rebuildVisiblePlayers();
    }
}
