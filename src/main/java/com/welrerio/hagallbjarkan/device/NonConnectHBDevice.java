package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;

/**
 * A ZG light that is never connected: it takes commands from the phone's advertisements and shows
 * its state in its own. Its manufacturer-specific data reads:
 * <pre>
 * [0..1]   company id
 * [2]      0x02                        a non-connect device
 * [3..4]   productId, high byte first
 * [5]      firmwareId
 * [6..9]   networkId, high byte first (0 until provisioned)
 * [10..11] meshAddress, high byte first
 * [12]     sn, the sequence number of the last command taken
 * [13]     opCode of that command
 * [14..]   params, the state; at least 5 bytes, params[4] being the version
 * </pre>
 */
public class NonConnectHBDevice extends BaseDevice {

    public static final int KIND = 0x02;

    private static final int LENGTH = 19;

    private int productId;
    private int firmwareId;
    private int networkId;
    private int meshAddress;
    private int sn;
    private int opCode;
    private byte[] params;

    /**
     * Returns null when the advertisement holds no non-connect device data.
     */
    public static NonConnectHBDevice newDevice(byte[] advertisement, ScanResult scanResult) {
        byte[] data = manufacturerData(advertisement);
        if (data == null || data.length < LENGTH || (data[2] & 0xFF) != KIND) {
            return null;
        }
        NonConnectHBDevice device = new NonConnectHBDevice();
        device.macAddress = addressOf(scanResult);
        device.productId = readInt(data, 3, 2);
        device.firmwareId = data[5] & 0xFF;
        device.networkId = readInt(data, 6, 4);
        device.meshAddress = readInt(data, 10, 2);
        device.sn = data[12] & 0xFF;
        device.opCode = data[13] & 0xFF;
        device.params = new byte[data.length - 14];
        System.arraycopy(data, 14, device.params, 0, device.params.length);
        return device;
    }

    /**
     * Takes every advertised field and the status of a fresh scan of the same device.
     */
    public void setNonConnectHBDevice(NonConnectHBDevice device) {
        this.status = device.status;
        this.productId = device.productId;
        this.firmwareId = device.firmwareId;
        this.networkId = device.networkId;
        this.meshAddress = device.meshAddress;
        this.sn = device.sn;
        this.opCode = device.opCode;
        this.params = device.params;
    }

    public int getProductId() {
        return productId;
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getSn() {
        return sn;
    }

    public int getOpCode() {
        return opCode;
    }

    public byte[] getParams() {
        return params;
    }
}
