/*
 * Carries a legacy BLE control frame as its first-byte op code plus the full frame in uppercase
 * hex, used by OldBleDeviceApi as both request and reply payload.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.bean;

import common.utils.hex.HexUtil;

public class Control {
    private int opCode;
    private String hex;

    public Control() {

    }

    public Control(int opCode, String hex) {
        this.opCode = opCode;
        this.hex = hex;
    }

    /**
     * The first byte is sign-extended, so {0x81, 0x0F} gives opCode -127 and hex 810F; an empty
     * array throws.
     */
    public Control(byte[] data) {
        opCode = data[0];
        hex = HexUtil.bytesToHex(data).toUpperCase();
    }

    public String getHex() {
        return hex;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    @Override
    public String toString() {
        return "Control{"
                + "opCode=" + opCode + ", hex='" + hex + '\'' + '}';
    }
}
