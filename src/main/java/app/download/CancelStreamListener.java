package app.download;

/** Listener that closes every stream the peer opens, right away. */
public final class CancelStreamListener extends ConnectionListener {
    @Override
    public final void onStream(R3.x_2 stream) {
        // Closed with code 8 on arrival, so no peer stream stays open.
        stream.c(8, null);
    }
}
