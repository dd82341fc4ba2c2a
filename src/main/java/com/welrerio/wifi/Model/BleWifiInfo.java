package com.welrerio.wifi.Model;

import android.os.Parcel;
import android.text.TextUtils;

import com.example.blelibrary.scan.LEDNetWFDevice;

import java.util.Locale;

/**
 * A device found over BLE. When the same device was also seen as a Wi-Fi access point, that
 * network is copied in with setWifiInfo, and the device can be set up through either.
 * macAddress is the device's own MAC id, bleAddress its Bluetooth address.
 */
public class BleWifiInfo extends WifiInfo {
    private String bleAddress;
    private String macAddress;
    private String deviceName;
    private int deviceType;
    private int versionNumber;
    private String firmwareSuffix;
    private boolean hasWifiAp;
    private LEDNetWFDevice bleDevice;

    /**
     * From the device's advertisement: its product id is the device type, its LED version the
     * version number, and its firmware version, as two upper-case hex digits, the firmware suffix
     * (firmware 8 gives "08").
     */
    public BleWifiInfo(LEDNetWFDevice device) {
        bleDevice = device;
        bleAddress = device.getBluetoothAddress();
        macAddress = device.getMacAddress();
        deviceName = device.getName();
        deviceType = device.getProductId();
        versionNumber = device.getLedVersion();
        firmwareSuffix = String.format(Locale.US, "%02X", device.getFirmwareVersion());
    }

    protected BleWifiInfo(Parcel in) {
        super(in);
        bleAddress = in.readString();
        macAddress = in.readString();
        deviceName = in.readString();
        deviceType = in.readInt();
        versionNumber = in.readInt();
        firmwareSuffix = in.readString();
        hasWifiAp = in.readByte() != 0;
        bleDevice = in.readParcelable(LEDNetWFDevice.class.getClassLoader());
    }

    public void setWifiInfo(WifiInfo wifiInfo) {
        copyFrom(wifiInfo);
        this.hasWifiAp = true;
    }

    /**
     * True once the device's access point was attached with setWifiInfo.
     */
    public boolean hasWifiAp() {
        return hasWifiAp;
    }

    /**
     * The advertisement this was made from, which a BLE connection is opened with.
     */
    public LEDNetWFDevice getBleDevice() {
        return bleDevice;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public String getFirmwareSuffix() {
        return firmwareSuffix;
    }

    /**
     * Name, MAC id, Bluetooth address, type and version on one line, plus the access point when
     * one is attached, for test output.
     */
    public String getBleSummary() {
        String summary = deviceName + " " + macAddress + " " + bleAddress + " "
                + String.format("%02X", deviceType) + " " + versionNumber;
        if (hasWifiAp && !TextUtils.isEmpty(getSsid())) {
            summary += " " + getSummary();
        }
        return summary;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bleAddress);
        dest.writeString(macAddress);
        dest.writeString(deviceName);
        dest.writeInt(deviceType);
        dest.writeInt(versionNumber);
        dest.writeString(firmwareSuffix);
        dest.writeByte((byte) (hasWifiAp ? 1 : 0));
        dest.writeParcelable(bleDevice, flags);
    }

    public static final Creator<BleWifiInfo> CREATOR = new Creator<BleWifiInfo>() {
        @Override
        public BleWifiInfo createFromParcel(Parcel in) {
            return new BleWifiInfo(in);
        }

        @Override
        public BleWifiInfo[] newArray(int size) {
            return new BleWifiInfo[size];
        }
    };
}
