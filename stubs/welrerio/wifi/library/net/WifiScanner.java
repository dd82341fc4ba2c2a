// Stand-in for the maker's Wi-Fi library (not served): reads the phone's Wi-Fi state from Android.
package welrerio.wifi.library.net;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiScanner {
    private final WifiManager wifiManager;

    public WifiScanner(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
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
}
