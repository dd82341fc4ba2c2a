// Stand-in for the maker's Wi-Fi library (not served): joins the phone to a Wi-Fi network.
package welrerio.wifi.library.net;

/**
 * WifiConnectUtils below Android 10, ModernWifiConnector from Android 10 on. The callback is told
 * on the main thread whether the network was joined.
 */
public interface WifiConnector {
    void setCallback(WifiConnectUtils.WifiConnectCallback callback);

    /**
     * network is an SSID or the BSSID of a scanned access point; an empty password joins an open
     * network.
     */
    void connect(String network, String password);

    void removeNetwork(String ssid);
}
