package com.welrerio.wifi.flutter.bean.ble;

import com.welrerio.hagallbjarkan.device.BaseDevice;

/**
 * One BLE light as both sides know it: flutterDevice from the Flutter data, libDevice from the
 * handlers' scans. Either may be null.
 */
public class BleDevice {

    private FlutterAppData.FlutterDevice flutterDevice;

    private BaseDevice libDevice;

    private FlutterAppData.AutoConnectCacheData autoConnectCacheData;

    public BleDevice(FlutterAppData.FlutterDevice flutterDevice, BaseDevice libDevice) {
        this.flutterDevice = flutterDevice;
        this.libDevice = libDevice;
    }

    public FlutterAppData.FlutterDevice getFlutterDevice() {
        return flutterDevice;
    }

    void setFlutterDevice(FlutterAppData.FlutterDevice flutterDevice) {
        this.flutterDevice = flutterDevice;
    }

    public BaseDevice getLibDevice() {
        return libDevice;
    }

    void setLibDevice(BaseDevice libDevice) {
        this.libDevice = libDevice;
    }

    /**
     * True when the Flutter side has this device, so it can be reported to Flutter.
     */
    public boolean haveDevice() {
        return flutterDevice != null;
    }

    public void setAutoConnectCacheData(FlutterAppData.AutoConnectCacheData autoConnectCacheData) {
        this.autoConnectCacheData = autoConnectCacheData;
    }
}
