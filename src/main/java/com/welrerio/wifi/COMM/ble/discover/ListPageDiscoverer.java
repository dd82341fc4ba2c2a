/*
 * Discovers BLE devices for the device-list page and posts a StatusEvent with the result count
 * after each add and each removal. Wi-Fi results are ignored. BLE devices at version 5 or above
 * are always kept; older ones are dropped when the current ConnectionManager knows the MAC and
 * reports the device as connected.
 */
package com.welrerio.wifi.COMM.ble.discover;

import android.util.Log;

import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.observer.EventPoster;

public class ListPageDiscoverer extends DeviceDiscoverer {
    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected void addBleResult(LEDNetWFDevice lEDNetWFDevice) {
        super.addBleResult(lEDNetWFDevice);
        EventPoster.postStatusEvent(new EventPoster.StatusEvent(this.results.size()));
    }

    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected void addWifiResult(WifiInfo wifiInfo) {
    }

    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected boolean shouldKeep(LEDNetWFDevice lEDNetWFDevice) {
        if (lEDNetWFDevice.getBleVersion() >= 5) {
            return true;
        }
        ConnectionManager current = ConnectionManager.getCurrent();
        if (current == null) {
            return true;
        }
        BaseDeviceInfo findDeviceInfoByMacAddress = current.findDeviceInfoByMacAddress(lEDNetWFDevice.getMacAddress());
        // Uses isConnected, unlike AddPageDiscoverer, which checks for LocalConnected.
        if (findDeviceInfoByMacAddress == null || !findDeviceInfoByMacAddress.isConnected()) {
            return true;
        }
        String str = "DeviceDiscoverListPage";
        Log.i(str, " needToAddResultList 过滤:" + lEDNetWFDevice.getMacAddress());
        return false;
    }

    @Override // com.welrerio.wifi.COMM.ble.discover.DeviceDiscoverer
    protected void onRemoved(LEDNetWFDevice lEDNetWFDevice) {
        EventPoster.postStatusEvent(new EventPoster.StatusEvent(this.results.size()));
    }
}
