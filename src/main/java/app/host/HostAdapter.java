package app.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.BackupUtils;
import app.backup.UpdateConfig;
import app.strings.StringDecoder;

import es.caldetro.launcher.R;
import es.caldetro.launcher.ui.fragment.InformationPageFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Server list of the favourite (hosted false) and hosted (hosted true) pages. servers is the
 * page's whole list, hosts the part shown (a search replaces it). An entry is an UpdateConfig used
 * as a server record: host is the address ("ip:port"), apiPath the name, and cdnUrl, userAgent,
 * channel, locale and region the players, max players, ping, mode and language that
 * HostPingThread fills in.
 */
public final class HostAdapter extends RecyclerView.Adapter<HostAdapter.Holder> {
    public final FragmentActivity activity;
    public final ArrayList servers;
    public ArrayList hosts;
    public final boolean hosted;

    public HostAdapter(FragmentActivity activity, ArrayList servers, boolean hosted) {
        this.activity = activity;
        this.servers = servers;
        this.hosts = servers;
        this.hosted = hosted;
    }

    /** The favourites file keys a record by address and name joined with its separator. */
    public static String recordKey(String address, String name) {
        return address + StringDecoder.decode(-93766349942280L) + name;
    }

    /**
     * Refills the list: the hosted page shows the game server that the information page uses, the
     * favourite page the records of the favourites file. Each entry is then queried on its own
     * thread.
     */
    public final void loadHosts() {
        servers.clear();
        if (hosted) {
            SharedPreferences prefs = activity.getSharedPreferences(
                    StringDecoder.decode(-56447379107336L), Context.MODE_PRIVATE);
            String address = InformationPageFragment.getServerAddress(prefs);
            if (!address.isEmpty()) {
                String host = address + ":" + InformationPageFragment.getServerPort(prefs);
                servers.add(new UpdateConfig(host, address, "", "", "", "", "", ""));
            }
        } else {
            // A missing or unreadable favourites file leaves the list empty.
            try {
                File backupFile = new File(activity.getExternalFilesDir(null), StringDecoder.decode(-93835069419016L));
                JSONArray records = new JSONObject(BackupUtils.readFile(backupFile))
                        .getJSONArray(StringDecoder.decode(-93890903993864L));
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    servers.add(new UpdateConfig(record.getString(StringDecoder.decode(-93933853666824L)),
                            record.getString(StringDecoder.decode(-93955328503304L)), "", "", "", "", "", ""));
                }
            } catch (Exception ignored) {
            }
        }
        hosts = servers;
        notifyDataSetChanged();
        for (int i = 0; i < servers.size(); i++) {
            new HostPingThread(this, i, (UpdateConfig) servers.get(i)).start();
        }
    }

    @Override
    public final Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public final void onBindViewHolder(Holder holder, int position) {
        UpdateConfig server = (UpdateConfig) hosts.get(position);
        holder.name.setText(server.apiPath);
        holder.address.setText(server.host);
        // Empty until the server has answered.
        StringBuilder details = new StringBuilder();
        if (!server.cdnUrl.isEmpty()) {
            details.append(server.cdnUrl).append('/').append(server.userAgent).append(" jugadores");
            if (!server.locale.isEmpty()) details.append("  ").append(server.locale);
        }
        if (!server.channel.isEmpty()) details.append("  ").append(server.channel).append(" ms");
        holder.details.setText(details);
        // A hosted server is added to the favourites with a tap; a favourite is removed with a
        // long press.
        if (hosted) {
            holder.itemView.setOnClickListener(v -> {
                boolean added = BackupUtils.addRecordIfAbsent(activity, recordKey(server.host, server.apiPath));
                Toast.makeText(activity, added ? "Añadido a favoritos" : "Ya está en favoritos", Toast.LENGTH_SHORT).show();
            });
        } else {
            holder.itemView.setOnLongClickListener(v -> {
                try {
                    BackupUtils.removeRecord(activity, recordKey(server.host, server.apiPath));
                } catch (Exception e) {
                    return false;
                }
                loadHosts();
                return true;
            });
        }
    }

    @Override
    public final int getItemCount() {
        return hosts.size();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView address;
        public final TextView details;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.server_name);
            address = view.findViewById(R.id.server_address);
            details = view.findViewById(R.id.server_details);
        }
    }
}
