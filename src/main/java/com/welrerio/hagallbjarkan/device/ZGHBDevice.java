package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;

/**
 * A ZG light reached over a GATT link. Its advertisement carries manufacturer-specific data; the
 * byte after the company id names the kind of frame (KIND), and for this kind the value reads:
 * <pre>
 * [0..1]   company id, low byte first    manufacturer (its low byte is the chip id)
 * [2]      0x01                          a ZG GATT device
 * [3]      sta
 * [4]      bleVersion
 * [5..6]   productId, high byte first
 * [7]      firmwareVer
 * [8]      firmwareFlag
 * [9]      ledVersion
 * [10..13] checkKeyFlag, high byte first (bit 0: takes firmware updates)
 * [14]     rfu
 * </pre>
 * The state is not advertised: it comes from the device's state replies through setState.
 */
public class ZGHBDevice extends BaseDevice {

    public static final int KIND = 0x01;

    private static final int LENGTH = 15;

    private ScanResult result;
    private String deviceName;
    private int manufacturer;
    private int sta;
    private int bleVersion;
    private int productId;
    private int firmwareVer;
    private int firmwareFlag;
    private int ledVersion;
    private int checkKeyFlag;
    private int rfu;
    private byte[] state;

    /**
     * Returns null when the advertisement holds no ZG GATT device data.
     */
    public static ZGHBDevice newDevice(byte[] advertisement, ScanResult scanResult) {
        byte[] data = manufacturerData(advertisement);
        if (data == null || data.length < LENGTH || (data[2] & 0xFF) != KIND) {
            return null;
        }
        ZGHBDevice device = new ZGHBDevice();
        device.macAddress = addressOf(scanResult);
        device.result = scanResult;
        device.deviceName = scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getDeviceName();
        device.manufacturer = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        device.sta = data[3] & 0xFF;
        device.bleVersion = data[4] & 0xFF;
        device.productId = readInt(data, 5, 2);
        device.firmwareVer = data[7] & 0xFF;
        device.firmwareFlag = data[8] & 0xFF;
        device.ledVersion = data[9] & 0xFF;
        device.checkKeyFlag = readInt(data, 10, 4);
        device.rfu = data[14] & 0xFF;
        return device;
    }

    /**
     * Takes the advertised fields and the status of a fresh scan of the same device; the state
     * stays.
     */
    public void setZGHBDevice(ZGHBDevice device) {
        this.status = device.status;
        this.result = device.result;
        this.deviceName = device.deviceName;
        this.manufacturer = device.manufacturer;
        this.sta = device.sta;
        this.bleVersion = device.bleVersion;
        this.productId = device.productId;
        this.firmwareVer = device.firmwareVer;
        this.firmwareFlag = device.firmwareFlag;
        this.ledVersion = device.ledVersion;
        this.checkKeyFlag = device.checkKeyFlag;
        this.rfu = device.rfu;
    }

    public ScanResult getResult() {
        return result;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public int getSta() {
        return sta;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getProductId() {
        return productId;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public int getFirmwareFlag() {
        return firmwareFlag;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    public int getCheckKeyFlag() {
        return checkKeyFlag;
    }

    public int getRfu() {
        return rfu;
    }

    public byte[] getState() {
        return state;
    }

    public void setState(byte[] state) {
        this.state = state;
    }
}
