// Stand-in for the maker's Wi-Fi library (not served): sends sockets over the joined Wi-Fi network.
package welrerio.wifi.library.net;

import android.net.Network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * A network that ModernWifiConnector joined (a device's access point, which has no internet) is not
 * the phone's default network, so a socket meant for the device is bound to it here. While no
 * such network is held, sockets are left to the default network.
 */
public class NetworkBinder {
    private static final NetworkBinder instance = new NetworkBinder();
    private volatile Network network;

    public static NetworkBinder getInstance() {
        return instance;
    }

    /**
     * The network to bind to, or null to leave sockets alone.
     */
    void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Must be called before the socket connects.
     */
    public void bindSocket(Socket socket) {
        Network target = network;
        if (target == null) {
            return;
        }
        try {
            target.bindSocket(socket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void bindDatagramSocket(DatagramSocket socket) {
        Network target = network;
        if (target == null) {
            return;
        }
        try {
            target.bindSocket(socket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
