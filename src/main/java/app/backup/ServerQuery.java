/*
 * Sends request datagrams to one game server from a single UDP socket with a 2000 ms timeout and
 * reads one reply per request. The constructor resolves the host and opens the socket. buildPacket
 * writes the resolved IPv4 address and port into bytes 4 to 9 of each request. queryServerInfo
 * decodes a status reply, and verifyPong checks that a reply echoes a 4-byte nonce. Network and
 * parse failures in these query methods turn into null or false instead of an exception.
 */
package app.backup;

import app.strings.StringDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Queries a game server over UDP.
 *
 * <p>Supports a status request, whose reply is decoded into six fields, and a
 * ping whose reply must echo a random 4-byte nonce. Replies are limited to
 * 3072 bytes; network errors are swallowed and reported as {@code null} or
 * {@code false}.</p>
 */
public final class ServerQuery {

    public DatagramSocket socket = null;
    public InetAddress address = null;
    public final int port;
    public String host = StringDecoder.decode(-81482743475720L);
    /**
     * Cleared when name resolution or socket creation fails; verifyPong refuses to run while it is
     * false, and after a failed resolution host is null, which makes buildPacket return null.
     */
    public boolean ready;

    public final Random rng = new Random();
    /**
     * Fills the nonce in verifyPong; rng fills the one from randomNonce.
     */
    public final Random secureRandom;

    public ServerQuery(String hostname, int rulesPort) {
        this.ready = true;
        StringDecoder.decode(-81487038443016L);
        this.secureRandom = new Random();
        this.port = rulesPort;
        try {
            this.address = InetAddress.getByName(hostname);
            // host holds the numeric address text that buildPacket splits into bytes.
            this.host = this.address.getHostAddress();
        } catch (UnknownHostException e) {
            this.host = null;
            this.ready = false;
        }
        try {
            this.socket = new DatagramSocket();
            // The timeout makes receive give up after 2 seconds; the timeout exception is an
            // IOException, so receiveDatagram then returns null.
            this.socket.setSoTimeout(2000);
        } catch (SocketException e) {
            this.host = null;
            this.ready = false;
        }
    }

    /**
     * Reads a 4-byte length in the buffer's byte order, followed by that many bytes; the length
     * must be non-negative, at most maxLen and no more than what is left, otherwise
     * IllegalArgumentException.
     */
    public static String readString(ByteBuffer buf, int maxLen) throws UnsupportedEncodingException {
        if (buf.remaining() < 4) {
            throw new IllegalArgumentException(StringDecoder.decode(-81615887461896L));
        }
        int len = buf.getInt();
        if (len < 0 || len > maxLen || len > buf.remaining()) {
            throw new IllegalArgumentException(StringDecoder.decode(-81744736480776L));
        }
        byte[] raw = new byte[len];
        buf.get(raw);
        return new String(raw, StringDecoder.decode(-81864995565064L));
    }

    public byte[] randomNonce() {
        byte[] nonce = new byte[4];
        rng.nextBytes(nonce);
        
        // A byte is -128 to 127, so % 100 gives -99 to 99 and adding 110 gives 11 to 209, stored
        // as a signed byte; e.g. -50 becomes 60, and 90 becomes 200, stored as -56.
        nonce[0] = (byte) ((nonce[0] % 100 + 110) & 0xFF);
        // % 128 keeps the sign, giving -127 to 127.
        nonce[1] = (byte) (nonce[1] % 128);
        nonce[2] = (byte) (nonce[2] % 128);
        nonce[3] = (byte) ((nonce[3] % 50) & 0xFF);
        return nonce;
    }

    public String[] queryServerInfo() {
        String[] info = new String[6];
        try {
            String msgType = StringDecoder.decode(-81607297527304L);
            DatagramPacket packet = buildPacket(msgType);
            if (socket != null && packet != null) {
                try { socket.send(packet); } catch (IOException ignored) { }
            }

            // A failed send is ignored; the receive then usually times out and yields null.
            byte[] data = receiveDatagram();
            if (data == null || data.length < 20) return null;

            ByteBuffer buf = ByteBuffer.wrap(data);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buf).position(11);

            if (buf.remaining() < 5) return null;

            info[0] = String.valueOf(buf.get() == 1 ? 1 : 0);
            // Masking turns the signed short into 0 to 65535, e.g. bytes FF FF give 65535 instead
            // of -1.
            info[1] = String.valueOf(buf.getShort() & 0xFFFF);
            info[2] = String.valueOf(buf.getShort() & 0xFFFF);
            info[3] = readString(buf, 512);
            info[4] = readString(buf, 256);
            info[5] = readString(buf, 128);

            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public DatagramPacket buildPacket(String message) {
        int port = this.port;
        try {
            String fullMsg = StringDecoder.decode(-81920830139912L) + message;
            byte[] payload = fullMsg.getBytes(StringDecoder.decode(-81968074780168L));

            // Bytes 4..7 carry the resolved IPv4 address, bytes 8..9 the port (little-endian)
            StringTokenizer st = new StringTokenizer(host, StringDecoder.decode(-82023909355016L));
            payload[4] = (byte) Integer.parseInt(st.nextToken());
            payload[5] = (byte) Integer.parseInt(st.nextToken());
            payload[6] = (byte) Integer.parseInt(st.nextToken());
            payload[7] = (byte) Integer.parseInt(st.nextToken());

            // Port low byte first, e.g. 7777 (0x1E61) gives 0x61 then 0x1E.
            payload[8] = (byte) (port & 0xFF);
            payload[9] = (byte) ((port >> 8) & 0xFF);

            return new DatagramPacket(payload, payload.length, address, port);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean verifyPong() {
        if (!ready || socket == null) return false;

        byte[] nonce = new byte[4];
        secureRandom.nextBytes(nonce);

        nonce[0] = (byte) ((nonce[0] % 100 + 110) & 0xFF);
        nonce[1] = (byte) (nonce[1] % 128);
        nonce[2] = (byte) (nonce[2] % 128);
        nonce[3] = (byte) ((nonce[3] % 50) & 0xFF);

        byte[] data = null;
        try {
            String msgType = StringDecoder.decode(-81542873017864L).concat(new String(nonce, StringDecoder.decode(-81551462952456L)));
            DatagramPacket packet = buildPacket(msgType);
            if (socket != null && packet != null) {
                try { socket.send(packet); } catch (IOException ignored) { }
            }

            data = receiveDatagram();
        } catch (UnsupportedEncodingException ignored) { }

        // A valid reply is at least 15 bytes, has 112 at index 10 and repeats the nonce at indexes
        // 11 to 14; anything else, including a timeout, returns false.
        if (data == null || data.length < 15) return false;

        return data[10] == (byte) 112
            && data[11] == nonce[0]
            && data[12] == nonce[1]
            && data[13] == nonce[2]
            && data[14] == nonce[3];
    }

    public byte[] receiveDatagram() {
        if (socket == null) return null;

        // The socket cuts datagrams longer than 3072 bytes to the buffer size; only the received
        // length is copied out.
        byte[] buf = new byte[3072];
        try {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (IOException e) {
            return null;
        }
    }
}
