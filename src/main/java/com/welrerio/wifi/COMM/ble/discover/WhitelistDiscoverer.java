/*
 * Reports BLE devices whose MAC is in a given whitelist and whose network state is 2, once per
 * device per run, to a single listener. BleScanController sets the list through setWhitelist
 * before starting a run.
 */
package com.welrerio.wifi.COMM.ble.discover;

import com.example.blelibrary.scan.LEDNetWFDevice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WhitelistDiscoverer extends DiscoverBase {
    private ResultListener listener;
    private final Set<String> whitelist = new HashSet<>();

    public interface ResultListener {
        void onFound(LEDNetWFDevice lEDNetWFDevice);
    }

    public void onWhitelistDeviceFound(LEDNetWFDevice lEDNetWFDevice) {
        if (isFiltered(lEDNetWFDevice)) {
            return;
        }
        // It requires network state 2, whereas the page discoverers take only state 0.
        if (this.whitelist.contains(lEDNetWFDevice.getMacAddress()) && lEDNetWFDevice.getNetworkState() == 2 && LEDNetWFDevice.isSupportedProduct(lEDNetWFDevice.getProductId())) {
            // setListener has to be called before a match arrives. The device is recorded only
            // after the listener returns.
            this.listener.onFound(lEDNetWFDevice);
            recordDevice(lEDNetWFDevice);
        }
    }

    void setListener(ResultListener resultListener) {
        this.listener = resultListener;
    }

    public void setWhitelist(List<String> list) {
        // Replaces the previous list rather than adding to it.
        this.whitelist.clear();
        this.whitelist.addAll(list);
    }
}
