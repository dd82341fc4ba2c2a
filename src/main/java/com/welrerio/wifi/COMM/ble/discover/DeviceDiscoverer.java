/*
 * Base for the list-page and add-page discoverers. It keeps one result entry per device, keyed by
 * MAC, merging a Wi-Fi scan result and a BLE advert for the same device. start clears the results,
 * adds matching Wi-Fi networks from one scanner read, marks the discoverer running and observes
 * the current ConnectionManager. While running, onDeviceFound adds BLE devices that pass the
 * checks. Device-state notifications recheck shouldKeep and drop entries that fail. Subclasses
 * decide shouldKeep and onRemoved, and may override the add methods to post events.
 */
package com.welrerio.wifi.COMM.ble.discover;

import android.util.Log;

import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;

import welrerio.wifi.library.net.WifiScanner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class DeviceDiscoverer extends DiscoverBase implements Observer {
    /**
     * Read by BleScanController.toSortedList. Results stay after stop, so the lists can still be
     * read once scanning ends.
     */
    protected HashMap<String, ResultEntry> results = new HashMap<>();

    @Override // com.welrerio.wifi.COMM.ble.discover.DiscoverBase
    public void start() {
        Log.i("扫描设备", "resultList clear");
        this.results.clear();
        WifiScanner wifiScanner = new WifiScanner(App.getInstance());
        wifiScanner.startScan();
        // Wi-Fi entries are added before super.start() sets running. Subclass events therefore
        // fire during start, once per matching network.
        for (WifiInfo wifiInfo : WifiInfo.fromScanResults(wifiScanner.getScanResults())) {
            // The prefix match is case-sensitive.
            if (wifiInfo.getSsid().startsWith("LEDnet") || wifiInfo.getSsid().startsWith("Armacost") || wifiInfo.getSsid().startsWith("FluxNet")) {
                addWifiResult(wifiInfo);
            }
        }
        // Clears the addresses seen in the previous run and sets running.
        super.start();
        Observable current = ConnectionManager.getCurrent();
        if (current != null) {
            // The manager is observed only if it exists at start; one created later is not
            // observed in this run.
            current.addObserver(this);
        }
        Log.i("DeviceDiscoverBase", String.valueOf(getClass()) + " start");
    }

    @Override // com.welrerio.wifi.COMM.ble.discover.DiscoverBase
    public void stop() {
        super.stop();
        Observable current = ConnectionManager.getCurrent();
        if (current != null) {
            current.deleteObserver(this);
        }
        Log.i("DeviceDiscoverBase", String.valueOf(getClass()) + " stop");
    }

    protected void addBleResult(LEDNetWFDevice lEDNetWFDevice) {
        Log.i("扫描设备", " addResultListForBLE:" + lEDNetWFDevice.getMacAddress());
        // A BLE entry merges with a Wi-Fi entry only when getMacAddress() equals the key built in
        // addWifiResult.
        ResultEntry resultEntry = this.results.get(lEDNetWFDevice.getMacAddress());
        if (resultEntry == null) {
            ResultEntry resultEntry2 = new ResultEntry();
            resultEntry2.bleDevice = lEDNetWFDevice;
            this.results.put(lEDNetWFDevice.getMacAddress(), resultEntry2);
            return;
        }
        // A later advert replaces the stored device and keeps any Wi-Fi info already merged.
        resultEntry.bleDevice = lEDNetWFDevice;
    }

    protected void addWifiResult(WifiInfo wifiInfo) {
        // Entries are keyed by the MAC without separators, so Wi-Fi and BLE results of one device merge.
        String str2 = wifiInfo.getScanResult().BSSID.replace(":", "").toUpperCase();
        Log.i("扫描设备", " addResultListForWiFi:" + str2);
        ResultEntry resultEntry = this.results.get(str2);
        if (resultEntry == null) {
            ResultEntry resultEntry2 = new ResultEntry();
            resultEntry2.wifiInfo = wifiInfo;
            this.results.put(str2, resultEntry2);
            return;
        }
        resultEntry.wifiInfo = wifiInfo;
    }

    protected abstract boolean shouldKeep(LEDNetWFDevice lEDNetWFDevice);

    protected abstract void onRemoved(LEDNetWFDevice lEDNetWFDevice);

    public void onDeviceFound(LEDNetWFDevice lEDNetWFDevice) {
        if (isFiltered(lEDNetWFDevice)) {
            return;
        }
        // The device is recorded before shouldKeep is checked. A device rejected once is not
        // considered again until the next start, even if its connection state changes.
        if (lEDNetWFDevice.getNetworkState() == 0 && LEDNetWFDevice.isSupportedProduct(lEDNetWFDevice.getProductId())) {
            recordDevice(lEDNetWFDevice);
            if (shouldKeep(lEDNetWFDevice)) {
                addBleResult(lEDNetWFDevice);
            }
        }
    }

    @Override // java.util.Observer
    public void update(Observable observable, Object obj) {
        // Only device-state changes trigger the recheck; other notification types are ignored.
        if (obj.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged)) {
            Iterator<Map.Entry<String, ResultEntry>> it = this.results.entrySet().iterator();
            while (it.hasNext()) {
                ResultEntry value = it.next().getValue();
                if (value.bleDevice != null) {
                    String str = "DeviceDiscoverBase";
                    Log.i(str, " update check:" + value.bleDevice.getMacAddress());
                    if (!shouldKeep(value.bleDevice)) {
                        // Removal goes through the iterator so the map can change during
                        // iteration. onRemoved runs afterwards, so the size it reads already
                        // reflects the removal. Wi-Fi-only entries are never removed here.
                        it.remove();
                        onRemoved(value.bleDevice);
                        Log.i(str, " update 删除:" + value.bleDevice.getMacAddress());
                    }
                }
            }
        }
    }

    public static class ResultEntry {
        public LEDNetWFDevice bleDevice;
        public WifiInfo wifiInfo;

        public WifiInfo toWifiInfo() {
            WifiInfo wifiInfo = this.wifiInfo;
            // Both set: a BleWifiInfo with the Wi-Fi info attached. BLE only: a plain BleWifiInfo.
            // Wi-Fi only: the WifiInfo itself. Neither set: null.
            if (wifiInfo != null && this.bleDevice != null) {
                BleWifiInfo bleWifiInfo = new BleWifiInfo(this.bleDevice);
                bleWifiInfo.setWifiInfo(wifiInfo);
                return bleWifiInfo;
            } else if (wifiInfo == null && this.bleDevice != null) {
                return new BleWifiInfo(this.bleDevice);
            } else {
                if (wifiInfo != null) {
                    return wifiInfo;
                }
                return null;
            }
        }
    }
}
