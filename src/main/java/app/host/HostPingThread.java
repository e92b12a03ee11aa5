package app.host;

import app.backup.ServerQuery;
import app.backup.UpdateConfig;
import app.dispatch.IntDispatchTask;
import app.socialsdk.dispatch.DeferredTask;

/**
 * Queries one server of a HostAdapter over UDP: first its info (players, mode, language), then
 * the round trip of a ping. After each answer the adapter's row at index is redrawn on the UI
 * thread.
 */
public final class HostPingThread extends Thread {
    public final HostAdapter adapter;
    public final int index;
    public final UpdateConfig server;

    public HostPingThread(HostAdapter adapter, int index, UpdateConfig server) {
        this.adapter = adapter;
        this.index = index;
        this.server = server;
    }

    @Override
    public final void run() {
        // The address is "ip:port"; without a port the game's 7777 is used.
        String address = server.host;
        int port = 7777;
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(address.substring(colon + 1).trim());
            } catch (NumberFormatException ignored) {
            }
            address = address.substring(0, colon);
        }
        ServerQuery query = new ServerQuery(address.trim(), port);
        try {
            String[] info = query.queryServerInfo();
            if (info != null) {
                server.cdnUrl = info[1];
                server.userAgent = info[2];
                server.locale = info[4];
                server.region = info[5];
                adapter.activity.runOnUiThread(new IntDispatchTask(index, 3, adapter));
            }
            long sent = System.currentTimeMillis();
            if (query.verifyPong()) {
                server.channel = String.valueOf(System.currentTimeMillis() - sent);
                adapter.activity.runOnUiThread(new DeferredTask(13, this));
            }
        } finally {
            if (query.socket != null) {
                query.socket.close();
            }
        }
    }
}
