/*
 * Discovers devices for the add-device page from both Wi-Fi scan results and BLE adverts. It posts
 * a ResultEvent carrying the current result count after each add and each removal. BLE devices at
 * version 5 or above are always kept. Older ones are dropped only when the current
 * ConnectionManager knows the MAC and reports the device as LocalConnected.
 */
package com.welrerio.wifi.COMM.ble.discover;

import android.util.Log;

import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.observer.EventPoster;

public class AddPageDiscoverer extends DeviceDiscoverer {
    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected void addBleResult(LEDNetWFDevice lEDNetWFDevice) {
        super.addBleResult(lEDNetWFDevice);
        // The count is the map size, so a BLE advert that merges into an existing Wi-Fi entry
        // posts the same count again.
        EventPoster.postResultEvent(new EventPoster.ResultEvent(this.results.size()));
    }

    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected void addWifiResult(WifiInfo wifiInfo) {
        super.addWifiResult(wifiInfo);
        EventPoster.postResultEvent(new EventPoster.ResultEvent(this.results.size()));
    }

    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected boolean shouldKeep(LEDNetWFDevice lEDNetWFDevice) {
        if (lEDNetWFDevice.getBleVersion() >= 5) {
            // Version 5 and above skips the connection check entirely.
            return true;
        }
        ConnectionManager current = ConnectionManager.getCurrent();
        if (current == null) {
            // Without a ConnectionManager there is no device list to check against, so the device
            // is kept.
            return true;
        }
        BaseDeviceInfo findDeviceInfoByMacAddress = current.findDeviceInfoByMacAddress(lEDNetWFDevice.getMacAddress());
        // This page filters on the local connection status, whereas ListPageDiscoverer uses
        // isConnected.
        if (findDeviceInfoByMacAddress == null || findDeviceInfoByMacAddress.getConnectionStatusLocal() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
            return true;
        }
        String str = "DiscoverForAddPage";
        Log.i(str, " needToAddResultList 过滤:" + lEDNetWFDevice.getMacAddress());
        return false;
    }

    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected void onRemoved(LEDNetWFDevice lEDNetWFDevice) {
        // Posted after the entry has left the map, so the count has already dropped.
        EventPoster.postResultEvent(new EventPoster.ResultEvent(this.results.size()));
    }
}
