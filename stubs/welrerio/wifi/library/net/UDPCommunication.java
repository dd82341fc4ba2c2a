// Stand-in for the maker's Wi-Fi library (not served): text commands to one module over UDP port 48899.
package welrerio.wifi.library.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Sends a text to the module and waits for its answer, one exchange at a time. The module answers
 * the discovery text with "ip,mac,model" and an AT command with "+ok", "+ok=value" or "+ERR=code".
 */
public class UDPCommunication {
    public static final int PORT = 48899;
    static final int REPLY_TIMEOUT_MS = 3000;

    private final String ip;
    private DatagramSocket socket;

    public UDPCommunication(String ip) {
        this.ip = ip;
    }

    /**
     * Opens the local socket, bound to the joined Wi-Fi network when there is one. Returns
     * whether it opened.
     */
    public boolean open() {
        try {
            socket = new DatagramSocket();
            NetworkBinder.getInstance().bindDatagramSocket(socket);
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * The answer to the text, trimmed, or null when none comes within 3 s.
     */
    public String send(String text) throws IOException {
        return sendWithTimeout(text, REPLY_TIMEOUT_MS);
    }

    public String sendWithTimeout(String text, int timeoutMs) throws IOException {
        byte[] data = text.getBytes();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), PORT));
        byte[] buffer = new byte[1024];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        socket.setSoTimeout(timeoutMs);
        try {
            socket.receive(reply);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(reply.getData(), 0, reply.getLength()).trim();
    }

    /**
     * Sends the text and expects no answer, as for "+ok", which puts the module into command mode.
     */
    public void sendOnly(String text) throws IOException {
        byte[] data = text.getBytes();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), PORT));
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
