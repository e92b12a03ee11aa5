package app.download;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Stream;

/** Listener that closes every stream the peer opens, right away. */
public final class CancelStreamListener extends ConnectionListener {
    @Override
    public final void onStream(Http2Stream stream) throws IOException {
        // Closed with REFUSED_STREAM on arrival, so no peer stream stays open.
        stream.close(ErrorCode.REFUSED_STREAM, null);
    }
}
