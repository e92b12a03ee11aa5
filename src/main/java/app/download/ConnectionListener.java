package app.download;

/** Listener told about a connection's settings and the streams its peer opens. */
public abstract class ConnectionListener {
    /**
     * Shared default instance that closes every stream the peer opens.
     */
    public static final CancelStreamListener DEFAULT = new CancelStreamListener();

    /**
     * The base version only checks its arguments; subclasses override this to act on settings.
     */
    public void onSettings(R3.p_2 connection, R3.C_2 settings) {
        r3.g.e(connection, "connection");
        r3.g.e(settings, "settings");
    }

    /** Handles a new stream opened by the peer. */
    public abstract void onStream(R3.x_2 stream);
}
