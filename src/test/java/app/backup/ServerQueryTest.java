/*
 * Tests ServerQuery's length checks on prefixed strings and how it behaves when the host name
 * cannot be resolved.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ServerQueryTest {

    /**
     * Writes the length as a little-endian int followed by bodyBytes zero bytes, then rewinds so
     * readString starts at the prefix.
     */
    private static ByteBuffer lengthPrefixed(int length, int bodyBytes) {
        ByteBuffer buf = ByteBuffer.allocate(4 + bodyBytes).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(length);
        buf.position(0);
        return buf;
    }

    @Test
    public void readStringRejectsBadLengthsBeforeConsumingTheText() {
        ByteBuffer negative = lengthPrefixed(-1, 8);
        assertThrows(IllegalArgumentException.class, () -> ServerQuery.readString(negative, 512));
        ByteBuffer overCap = lengthPrefixed(9, 16);
        assertThrows(IllegalArgumentException.class, () -> ServerQuery.readString(overCap, 8));
        // With length 6 over 5 body bytes, the prefix is read but the text is not, so 5 bytes
        // remain.
        ByteBuffer beyondData = lengthPrefixed(6, 5);
        assertThrows(IllegalArgumentException.class, () -> ServerQuery.readString(beyondData, 512));
        assertEquals(5, beyondData.remaining());
        // Three bytes cannot hold the four-byte prefix.
        assertThrows(IllegalArgumentException.class, () -> ServerQuery.readString(ByteBuffer.allocate(3), 512));
    }

    @Test
    public void unresolvableHostNeverSends() {
        // The .invalid domain never resolves, so the query is not ready and verifyPong fails.
        ServerQuery query = new ServerQuery("no-such-host.invalid", 7777);
        assertFalse(query.ready);
        assertFalse(query.verifyPong());
        query.socket.close();
    }
}
