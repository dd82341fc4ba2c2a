package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;

/**
 * A device seen in a scan, keyed by its Bluetooth address in the "AA:BB:CC:DD:EE:FF" form.
 */
public abstract class BaseDevice {

    /**
     * Manufacturer-specific data, the AD type that carries these devices' advertisements.
     */
    private static final int AD_TYPE_MANUFACTURER = 0xFF;

    protected String macAddress;

    protected Status status;

    public String getMacAddress() {
        return macAddress;
    }

    public Status isStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The value of the first manufacturer-specific AD structure in a raw advertisement, company id
     * included, or null when there is none. Each structure is a length byte, the type byte and
     * length - 1 bytes of value; a zero length ends the list.
     */
    protected static byte[] manufacturerData(byte[] advertisement) {
        int i = 0;
        while (advertisement != null && i < advertisement.length) {
            int length = advertisement[i] & 0xFF;
            if (length == 0 || i + 1 + length > advertisement.length) {
                return null;
            }
            if ((advertisement[i + 1] & 0xFF) == AD_TYPE_MANUFACTURER) {
                byte[] value = new byte[length - 1];
                System.arraycopy(advertisement, i + 2, value, 0, value.length);
                return value;
            }
            i += 1 + length;
        }
        return null;
    }

    /**
     * Big-endian unsigned value of count bytes from offset.
     */
    protected static int readInt(byte[] bytes, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    protected static String addressOf(ScanResult scanResult) {
        return scanResult.getDevice().getAddress();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + macAddress + ", " + status + "}";
    }
}
