// Stand-in for the maker's Wi-Fi library (not served): joins a Wi-Fi network through WifiManager.
package welrerio.wifi.library.net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Adds the network to the phone's saved networks and switches to it (Android 9 and lower). The
 * connection is watched every 500 ms; the callback hears of success once the phone is on the
 * network, or of failure after 20 s.
 */
public class WifiConnectUtils implements WifiConnector {
    static final int TIMEOUT_MS = 20 * 1000;
    static final int POLL_MS = 500;

    public interface WifiConnectCallback {
        void onWifiConnectSuccessful(String ssid);

        void onWifiConnectFailed(String ssid);
    }

    private final WifiManager wifiManager;
    private final WifiScanner scanner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiConnectCallback callback;

    public WifiConnectUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanner = new WifiScanner(context);
    }

    @Override
    public void setCallback(WifiConnectCallback callback) {
        this.callback = callback;
    }

    /**
     * An empty password joins an open network, any other a WPA/WPA2 one.
     */
    @Override
    public void connect(String network, String password) {
        connect(network, password, password == null || password.isEmpty() ? 0 : 2);
    }

    /**
     * authType as the module names it by number: 0 OPEN, anything else a WPA/WPA2 passphrase.
     */
    public void connect(String network, String password, int authType) {
        ScanResult scanned = findScanResult(wifiManager, network);
        String ssid = scanned == null ? network : scanned.SSID;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (scanned != null && network.equalsIgnoreCase(scanned.BSSID)) {
            config.BSSID = scanned.BSSID;
        }
        if (authType == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            handler.post(() -> notifyResult(ssid, false));
            return;
        }
        wifiManager.reconnect();
        watch(ssid, System.currentTimeMillis());
    }

    private void watch(String ssid, long startTime) {
        handler.postDelayed(() -> {
            if (scanner.isWifiConnected() && scanner.getCurrentSsid().equals(ssid)) {
                notifyResult(ssid, true);
            } else if (System.currentTimeMillis() - startTime >= TIMEOUT_MS) {
                notifyResult(ssid, false);
            } else {
                watch(ssid, startTime);
            }
        }, POLL_MS);
    }

    private void notifyResult(String ssid, boolean connected) {
        WifiConnectCallback current = callback;
        if (current == null) {
            return;
        }
        if (connected) {
            current.onWifiConnectSuccessful(ssid);
        } else {
            current.onWifiConnectFailed(ssid);
        }
    }

    /**
     * Forgets the saved network of that SSID.
     */
    @Override
    public void removeNetwork(String ssid) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
    }

    /**
     * The scanned access point whose BSSID or SSID is the given name, or null.
     */
    static ScanResult findScanResult(WifiManager wifiManager, String network) {
        for (ScanResult result : wifiManager.getScanResults()) {
            if (network.equalsIgnoreCase(result.BSSID) || network.equals(result.SSID)) {
                return result;
            }
        }
        return null;
    }
}
