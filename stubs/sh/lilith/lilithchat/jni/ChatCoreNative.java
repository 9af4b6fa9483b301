package sh.lilith.lilithchat.jni;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.net.NetworkType;

/**
 * Stand-in for the chat core's native library (not to be had): a small working replacement of
 * what LilithChatInternal's native calls do. Packets are the magic "LC", the protocol version, the
 * session token (length byte, then UTF-8; empty in answers) and the UTF-8 text, enciphered with a
 * repeating XOR key; the same cipher encrypts stored messages.
 * The socket is a state (logged in, stopped, hosts, access type) that connects whenever the
 * network is there and reports so to the chat's pages; chat events for the game go to
 * the game's listener. The network probes are plain TCP: a connect, and for the IM server an echo
 * packet sent and a packet awaited back.
 */
public final class ChatCoreNative {
    /** The game's side of notifyNative. */
    public interface GameListener {
        void onChatEvent(int code, byte[] data);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "llc-packet-key".getBytes(UTF8);
    private static final byte MAGIC0 = 'L', MAGIC1 = 'C';

    private static String dataDir;
    private static long uid;
    private static String token;
    private static boolean stopped;
    private static int socketGeneration;
    private static int networkState;
    private static int accessType;
    private static int protoVersion;
    private static List<String> backupHosts = new ArrayList<String>();
    private static GameListener gameListener;

    private ChatCoreNative() {
    }

    public static synchronized void init(String dir) {
        dataDir = dir;
    }

    public static synchronized void login(long userId, String userToken) {
        uid = userId;
        token = userToken;
        renewSocket();
    }

    public static synchronized boolean isLoggedIn() {
        return dataDir != null && token != null && !token.isEmpty() && !stopped;
    }

    public static synchronized void setGameListener(GameListener listener) {
        gameListener = listener;
    }

    public static void notifyGame(int code, byte[] data) {
        GameListener listener;
        synchronized (ChatCoreNative.class) {
            listener = gameListener;
        }
        if (listener != null) listener.onChatEvent(code, data);
    }

    /** Enciphers or deciphers in place; the key runs from the start of the range. */
    public static void crypt(byte[] buffer, int offset, int count) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] ^= KEY[i % KEY.length];
        }
    }

    public static byte[] makeCommonRequestPacket(String content) {
        String sessionToken;
        synchronized (ChatCoreNative.class) {
            sessionToken = token == null ? "" : token;
        }
        return seal(content == null ? new byte[0] : content.getBytes(UTF8), sessionToken);
    }

    /** The payload of a packet the server answered; null when the packet is not one. */
    public static byte[] parseCommonResponsePacket(int type, byte[] packet) {
        return open(packet);
    }

    public static byte[] seal(byte[] payload, String sessionToken) {
        byte[] tokenBytes = sessionToken.getBytes(UTF8);
        int start = 4 + tokenBytes.length;
        byte[] packet = new byte[start + payload.length];
        packet[0] = MAGIC0;
        packet[1] = MAGIC1;
        packet[2] = (byte) protoVersion;
        packet[3] = (byte) tokenBytes.length;
        System.arraycopy(tokenBytes, 0, packet, 4, tokenBytes.length);
        System.arraycopy(payload, 0, packet, start, payload.length);
        crypt(packet, start, payload.length);
        return packet;
    }

    private static boolean isPacket(byte[] packet) {
        return packet != null && packet.length >= 4 && packet[0] == MAGIC0 && packet[1] == MAGIC1
                && packet.length >= 4 + (packet[3] & 0xff);
    }

    /** The token a request packet carries; null when the bytes are not a packet. */
    public static String tokenOf(byte[] packet) {
        return isPacket(packet) ? new String(packet, 4, packet[3] & 0xff, UTF8) : null;
    }

    public static byte[] open(byte[] packet) {
        if (!isPacket(packet)) {
            return null;
        }
        byte[] payload = Arrays.copyOfRange(packet, 4 + (packet[3] & 0xff), packet.length);
        crypt(payload, 0, payload.length);
        return payload;
    }

    /** The socket follows the network: it fails while there is none and connects again when it's back. */
    public static synchronized void setNetworkState(int state) {
        networkState = state;
        MessageDispatcher.getInstance().post(state == NetworkType.UNAVAILABLE.ordinal()
                ? Message2.MessageType.NETWORK_STATE_CONNECT_FAILED : Message2.MessageType.NETWORK_STATE_CONNECTED);
    }

    public static synchronized void renewSocket() {
        socketGeneration++;
    }

    public static synchronized void setAccessType(int type) {
        accessType = type;
    }

    public static synchronized void setProtoVersion(int version) {
        protoVersion = version;
    }

    public static synchronized void setBackupHosts(List<String> hosts) {
        backupHosts = new ArrayList<String>(hosts);
    }

    public static synchronized void stop() {
        stopped = true;
    }

    public static synchronized void resume() {
        stopped = false;
        renewSocket();
    }

    /** The advertising id comes from the game's device layer, which this stand-in has not. */
    public static String getGoogleAid() {
        return null;
    }

    /** Connect time in ms to host:port (port a number, or "https"/"http"), -1 when no connection is made. */
    public static long testConnection(String host, String port, int timeoutMs) {
        Socket socket = new Socket();
        long start = System.nanoTime();
        try {
            socket.connect(new InetSocketAddress(host, toPort(port)), timeoutMs);
            return (System.nanoTime() - start) / 1000000L;
        } catch (Exception e) {
            return -1;
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * The IM echo: 0 when the connect fails, -1 when the echo packet can't be sent, -2 when no
     * packet comes back in time; else the round trip in ms (at least 1).
     */
    public static long testImEcho(String host, String port, int timeoutMs) {
        Socket socket = new Socket();
        long start = System.nanoTime();
        try {
            try {
                socket.connect(new InetSocketAddress(host, toPort(port)), timeoutMs);
            } catch (Exception e) {
                return 0;
            }
            try {
                socket.getOutputStream().write(makeCommonRequestPacket("{\"ACTIONID\":\"echo\"}"));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                return -1;
            }
            try {
                socket.setSoTimeout(timeoutMs);
                byte[] buffer = new byte[4096];
                int n = socket.getInputStream().read(buffer);
                if (n <= 0 || open(Arrays.copyOf(buffer, n)) == null) {
                    return -2;
                }
            } catch (IOException e) {
                return -2;
            }
            return Math.max(1, (System.nanoTime() - start) / 1000000L);
        } finally {
            closeQuietly(socket);
        }
    }

    private static int toPort(String port) {
        if ("https".equals(port)) return 443;
        if ("http".equals(port)) return 80;
        return Integer.parseInt(port);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
