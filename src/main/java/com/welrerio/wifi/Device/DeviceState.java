package com.welrerio.wifi.Device;

import java.io.Serializable;

/**
 * The last state a device reported: the 14-byte reply to the state query, 0x81, device type,
 * power (0x23 on, 0x24 off), value1 to value7, LED version, valueKeep1, valueKeep2, checksum.
 * For colour controllers value1 is the mode (0x61 a static colour or white, 0x60 a custom mode),
 * value3 the speed, value4 to value6 red, green and blue, value7 the warm white, valueKeep1 the
 * cold white and valueKeep2 the channel mask (0xF0 colour, 0x0F whites, 0xFF both), the same mask
 * the 0x31 colour command carries.
 * <p>
 * The values are kept unsigned (0..255). red, green, blue, colorTemp and brightness are read from
 * the values whenever they change: colorTemp is the cold share of the white in percent and
 * brightness the summed white level in percent, the form in which scenes store a CCT light.
 */
public class DeviceState implements Serializable {

    /**
     * Where the state came from. InitEmpty stands for a device that answered nothing yet.
     */
    public enum StateDataFromType {
        InitEmpty,
        Local,
        Remote,
    }

    public Integer value1 = 0;
    public Integer value2 = 0;
    public Integer value3 = 0;
    public Integer value4 = 0;
    public Integer value5 = 0;
    public Integer value6 = 0;
    public Integer value7 = 0;
    public Integer valueKeep1 = 0;
    public Integer valueKeep2 = 0;

    public Integer red = 0;
    public Integer green = 0;
    public Integer blue = 0;
    public Integer colorTemp = 0;
    public Integer brightness = 0;

    private int deviceType;
    private boolean open;
    private int ledVersionNum;
    private int state;
    private final StateDataFromType fromType;

    public DeviceState(StateDataFromType fromType) {
        this.fromType = fromType;
    }

    /**
     * Splits a checked state reply, which starts with 0x81 and is at least 14 bytes long.
     */
    public DeviceState(byte[] data, StateDataFromType fromType) {
        this.fromType = fromType;
        deviceType = data[1] & 0xFF;
        open = (data[2] & 0xFF) == 0x23;
        value1 = data[3] & 0xFF;
        value2 = data[4] & 0xFF;
        value3 = data[5] & 0xFF;
        value4 = data[6] & 0xFF;
        value5 = data[7] & 0xFF;
        value6 = data[8] & 0xFF;
        value7 = data[9] & 0xFF;
        ledVersionNum = data[10] & 0xFF;
        valueKeep1 = data[11] & 0xFF;
        valueKeep2 = data[12] & 0xFF;
        readValues();
    }

    private void readValues() {
        red = value4;
        green = value5;
        blue = value6;
        int total = value7 + valueKeep1;
        colorTemp = total == 0 ? 0 : valueKeep1 * 100 / total;
        brightness = Math.min(100, total * 100 / 255);
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getLedVersionNum() {
        return ledVersionNum;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * True for a state read from the device over the LAN or BLE, which a state relayed by the
     * server must not replace.
     */
    public boolean isLocalState() {
        return fromType == StateDataFromType.Local;
    }

    /**
     * A status code kept with the state, set by the QR code scan for the devices it adds.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * The state as the 14-byte reply, with the changes made since it was read.
     */
    public byte[] getStateData() {
        byte[] data = new byte[]{(byte) 0x81, (byte) deviceType, (byte) (open ? 0x23 : 0x24),
                value1.byteValue(), value2.byteValue(), value3.byteValue(), value4.byteValue(),
                value5.byteValue(), value6.byteValue(), value7.byteValue(), (byte) ledVersionNum,
                valueKeep1.byteValue(), valueKeep2.byteValue(), 0};
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            sum += data[i];
        }
        data[13] = (byte) sum;
        return data;
    }

    public void setMode(int mode) {
        value1 = mode & 0xFF;
    }

    public void setSpeed(int speed) {
        value3 = speed & 0xFF;
    }

    /**
     * A static colour: mode 0x61, the colour channels and the given channel mask.
     */
    public void setColor(int color, int mask) {
        value1 = 0x61;
        value4 = (color >> 16) & 0xFF;
        value5 = (color >> 8) & 0xFF;
        value6 = color & 0xFF;
        valueKeep2 = mask;
        readValues();
    }

    /**
     * A static white: mode 0x61, the white channels and the mask 0x0F. A negative level leaves
     * that channel as it was.
     */
    public void setWhite(int warm, int cold) {
        value1 = 0x61;
        if (warm >= 0) {
            value7 = warm & 0xFF;
        }
        if (cold >= 0) {
            valueKeep1 = cold & 0xFF;
        }
        valueKeep2 = 0x0F;
        readValues();
    }

    public void setWarm(int warm) {
        value7 = warm & 0xFF;
        readValues();
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }
}
