// Stand-in for the maker's Wi-Fi library (not served): reads the phone's Wi-Fi state from Android.
package welrerio.wifi.library.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiScanner {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public WifiScanner(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The network the phone is on, without quotes, or "" when there is none.
     */
    public String getCurrentSsid() {
        android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    /**
     * Whether the phone is connected to a Wi-Fi network, whether or not it is the default one.
     */
    public boolean isWifiConnected() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The phone's address on the Wi-Fi network, first octet in the lowest byte (0x0501A8C0 is
     * 192.168.1.5), or 0 when it has none.
     */
    public int getIpAddress() {
        android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? 0 : info.getIpAddress();
    }

    /**
     * Asks for a new scan; getScanResults gives what the last finished scan found.
     */
    public void startScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * A channel frequency in MHz, such as ScanResult.frequency, in the 5 GHz band.
     */
    public static boolean isFiveGhz(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * True unless mobile data is connected, which would carry the traffic meant for the devices.
     */
    public static boolean isWifiOnly(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile == null || !mobile.isConnected();
    }
}
