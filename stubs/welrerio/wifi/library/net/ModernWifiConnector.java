// Stand-in for the maker's Wi-Fi library (not served): joins a Wi-Fi network by a network request (Android 10 on).
package welrerio.wifi.library.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

/**
 * One shared instance. The joined network, a device's access point without internet, is held for
 * the app until releaseNetwork (or release), and NetworkBinder sends the device sockets over it.
 * The callback hears of success when the network is available, or of failure when the phone
 * cannot join within 20 s.
 */
public class ModernWifiConnector implements WifiConnector {
    private static ModernWifiConnector instance;

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiConnectUtils.WifiConnectCallback callback;
    private ConnectivityManager.NetworkCallback networkCallback;

    private ModernWifiConnector(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized ModernWifiConnector getInstance(Context context) {
        if (instance == null) {
            instance = new ModernWifiConnector(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void setCallback(WifiConnectUtils.WifiConnectCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces any network held before.
     */
    @Override
    public void connect(String network, String password) {
        releaseNetwork();
        ScanResult scanned = WifiConnectUtils.findScanResult(wifiManager, network);
        String ssid = scanned == null ? network : scanned.SSID;
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder();
        if (scanned != null && network.equalsIgnoreCase(scanned.BSSID)) {
            specifier.setBssid(MacAddress.fromString(scanned.BSSID));
        } else {
            specifier.setSsid(ssid);
        }
        if (password != null && !password.isEmpty()) {
            specifier.setWpa2Passphrase(password);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network joined) {
                NetworkBinder.getInstance().setNetwork(joined);
                handler.post(() -> notifyResult(ssid, true));
            }

            @Override
            public void onUnavailable() {
                handler.post(() -> notifyResult(ssid, false));
            }
        };
        connectivityManager.requestNetwork(request, networkCallback, WifiConnectUtils.TIMEOUT_MS);
    }

    private void notifyResult(String ssid, boolean connected) {
        WifiConnectUtils.WifiConnectCallback current = callback;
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
     * A network joined by request is not saved, so removing it means letting it go.
     */
    @Override
    public void removeNetwork(String ssid) {
        releaseNetwork();
    }

    /**
     * Gives the joined network back; the phone returns to its usual network.
     */
    public void releaseNetwork() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        NetworkBinder.getInstance().setNetwork(null);
    }

    /**
     * Releases the network and the shared instance.
     */
    public void release() {
        releaseNetwork();
        callback = null;
        synchronized (ModernWifiConnector.class) {
            instance = null;
        }
    }
}
