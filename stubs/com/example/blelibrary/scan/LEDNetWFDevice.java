// Stands in for the unserved BLE library com.example.blelibrary: a module read from its advertisement.
package com.example.blelibrary.scan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A LEDnet Wi-Fi module as its BLE advertisement shows it. The module puts its data in the
 * manufacturer-specific field under company id {@link #MANUFACTURER_ID}; nothing in the app fixes
 * the bytes, the layout chosen here is:
 * <pre>
 * [0]     protocol type: 1 legacy (LegacyBleClient), 2 standard (GattBleClient)
 * [1]     BLE version
 * [2..7]  MAC address, given as 12 upper-case hex digits without separators
 * [8..9]  product id, big-endian: the device type byte of the app, e.g. 0x00A2
 * [10]    firmware version
 * [11]    LED version
 * [12]    network state: 0 not set up yet, 2 joined to a router
 * </pre>
 */
public class LEDNetWFDevice implements Parcelable {
    /**
     * 0xFFFF, the company id the Bluetooth SIG leaves unassigned for tests.
     */
    public static final int MANUFACTURER_ID = 0xFFFF;
    private static final int DATA_LENGTH = 13;
    /**
     * The device types the app has device classes for.
     */
    private static final int[] SUPPORTED_PRODUCTS = {0x04, 0x08, 0x10, 0x18, 0xA2, 0xA3, 0xA6, 0xA9, 0xD1};

    private final String name;
    private final String bluetoothAddress;
    private final byte[] data;

    private LEDNetWFDevice(String name, String bluetoothAddress, byte[] data) {
        this.name = name;
        this.bluetoothAddress = bluetoothAddress;
        this.data = data;
    }

    /**
     * The module advertising under that name and address with that manufacturer data, or null
     * when the data is too short to be one.
     */
    public static LEDNetWFDevice parse(String name, String bluetoothAddress, byte[] manufacturerData) {
        if (manufacturerData == null || manufacturerData.length < DATA_LENGTH) {
            return null;
        }
        return new LEDNetWFDevice(name, bluetoothAddress, manufacturerData.clone());
    }

    public static boolean isSupportedProduct(int productId) {
        for (int supported : SUPPORTED_PRODUCTS) {
            if (supported == productId) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getDeviceType() {
        return data[0] & 0xFF;
    }

    public int getBleVersion() {
        return data[1] & 0xFF;
    }

    /**
     * E.g. "A1B2C3D4E5F6".
     */
    public String getMacAddress() {
        StringBuilder mac = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            mac.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return mac.toString();
    }

    public int getProductId() {
        return ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
    }

    public int getFirmwareVersion() {
        return data[10] & 0xFF;
    }

    public int getLedVersion() {
        return data[11] & 0xFF;
    }

    public int getNetworkState() {
        return data[12] & 0xFF;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(bluetoothAddress);
        dest.writeByteArray(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LEDNetWFDevice> CREATOR = new Creator<LEDNetWFDevice>() {
        @Override
        public LEDNetWFDevice createFromParcel(Parcel in) {
            return new LEDNetWFDevice(in.readString(), in.readString(), in.createByteArray());
        }

        @Override
        public LEDNetWFDevice[] newArray(int size) {
            return new LEDNetWFDevice[size];
        }
    };
}
