package app.download;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.Settings;

/** Listener told about a connection's settings and the streams its peer opens. */
public abstract class ConnectionListener {
    /**
     * Shared default instance that closes every stream the peer opens.
     */
    public static final CancelStreamListener DEFAULT = new CancelStreamListener();

    /**
     * The base version only checks its arguments; subclasses override this to act on settings.
     */
    public void onSettings(Http2Connection connection, Settings settings) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        Intrinsics.checkNotNullParameter(settings, "settings");
    }

    /** Handles a new stream opened by the peer. */
    public abstract void onStream(Http2Stream stream) throws IOException;
}
