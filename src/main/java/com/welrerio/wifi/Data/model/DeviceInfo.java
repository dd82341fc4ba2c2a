package com.welrerio.wifi.Data.model;

/**
 * The stored record of a device, from which DeviceFactory builds its live BaseDeviceInfo.
 * storedData is the device's saved settings, carried over when the device is set up again.
 */
public class DeviceInfo {
    private String macAddress;
    private int deviceType;
    private int ledVersionNum;
    private String firmwareVersion;
    private String deviceName;
    private boolean bound;
    private boolean ble;
    private String storedData;

    public String getMacAddress() {
        return macAddress;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getLedVersionNum() {
        return ledVersionNum;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * True once the device is known to be bound to the signed-in account.
     */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * True for a device that is reached over Bluetooth rather than Wi-Fi.
     */
    public boolean isBle() {
        return ble;
    }

    public void setBle(boolean ble) {
        this.ble = ble;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setLedVersionNum(int ledVersionNum) {
        this.ledVersionNum = ledVersionNum;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setStoredData(String storedData) {
        this.storedData = storedData;
    }

    public String getStoredData() {
        return storedData;
    }
}
