// Stand-in for the maker's Wi-Fi library (not served): keeps one scan entry per network name.
package welrerio.wifi.library.net;

import com.welrerio.wifi.Model.WifiInfo;

import java.util.List;

/**
 * A network seen through several access points appears once, with the strongest signal.
 */
public class WifiResultFilter {

    /**
     * Adds the network to the list, or puts it in place of the entry of the same SSID when its
     * signal is stronger.
     */
    public void filter(WifiInfo wifiInfo, List<WifiInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            WifiInfo kept = list.get(i);
            if (kept.getSsid().equals(wifiInfo.getSsid())) {
                if (wifiInfo.getScanResult().level > kept.getScanResult().level) {
                    list.set(i, wifiInfo);
                }
                return;
            }
        }
        list.add(wifiInfo);
    }
}
