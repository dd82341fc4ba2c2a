// Stand-in for the maker's Wi-Fi library (not served): a UDP socket that sends text and hands on replies.
package welrerio.wifi.library.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Bound to a local port (0 lets the system choose), with broadcast allowed. After startReceive a
 * thread hands every datagram received to the listener set at that moment; it ends with close().
 */
public class UdpClient {
    private final DatagramSocket socket;
    private volatile OnReceiveListener listener;

    public interface OnReceiveListener {
        void onReceive(byte[] bytes);
    }

    public UdpClient(int localPort) throws SocketException {
        socket = new DatagramSocket(localPort);
        socket.setBroadcast(true);
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        this.listener = listener;
    }

    public void startReceive() {
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                OnReceiveListener current = listener;
                if (current != null) {
                    current.onReceive(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            }
        }, "UdpClient receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Sends the text as one datagram to ip:port.
     */
    public void send(String text, String ip, int port) throws IOException {
        byte[] data = text.getBytes();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
    }

    public void close() {
        socket.close();
    }
}
