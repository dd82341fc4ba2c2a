package com.welrerio.wifi.Model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Wi-Fi network found by a scan. The auth mode and encryption are given in the names the
 * module's station command takes: auth OPEN, WPAPSK or WPA2PSK (RSNPSK for an RSN network with
 * neither, which the module can't join), encryption NONE, WEP, TKIP or AES. A WEP network is OPEN
 * with WEP encryption.
 */
public class WifiInfo implements Parcelable {
    private static final String[] AUTH_MODES = {"OPEN", "WPAPSK", "WPA2PSK", "RSNPSK"};

    private String ssid;
    private String bssid;
    private String capabilities;
    // Saved settings keep the plain fields only.
    private transient ScanResult scanResult;

    public WifiInfo(ScanResult scanResult) {
        this.scanResult = scanResult;
        this.ssid = scanResult.SSID;
        this.bssid = scanResult.BSSID;
        this.capabilities = scanResult.capabilities;
    }

    /**
     * No network yet; a subclass found another way (over BLE) may copy one in later.
     */
    protected WifiInfo() {
    }

    protected WifiInfo(Parcel in) {
        ssid = in.readString();
        bssid = in.readString();
        capabilities = in.readString();
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
    }

    /**
     * One entry per scan result, in scan order. Hidden networks, which have no SSID, are left
     * out.
     */
    public static List<WifiInfo> fromScanResults(List<ScanResult> scanResults) {
        List<WifiInfo> result = new ArrayList<>();
        if (scanResults == null) {
            return result;
        }
        for (ScanResult scanResult : scanResults) {
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                result.add(new WifiInfo(scanResult));
            }
        }
        return result;
    }

    /**
     * Copies another network's fields into this one.
     */
    protected void copyFrom(WifiInfo other) {
        this.ssid = other.ssid;
        this.bssid = other.bssid;
        this.capabilities = other.capabilities;
        this.scanResult = other.scanResult;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    /**
     * E.g. "[WPA2-PSK-CCMP][ESS]" gives WPA2PSK, "[WEP][ESS]" and "[ESS]" give OPEN.
     */
    public String getAuthMode() {
        String caps = capabilities == null ? "" : capabilities;
        if (caps.contains("WPA2-PSK") || caps.contains("RSN-PSK")) {
            return "WPA2PSK";
        } else if (caps.contains("WPA-PSK")) {
            return "WPAPSK";
        } else if (caps.contains("RSN")) {
            return "RSNPSK";
        }
        return "OPEN";
    }

    /**
     * The auth mode's position in OPEN, WPAPSK, WPA2PSK, RSNPSK, e.g. 2 for WPA2PSK.
     */
    public int getAuthModeType() {
        String authMode = getAuthMode();
        for (int i = 0; i < AUTH_MODES.length; i++) {
            if (AUTH_MODES[i].equals(authMode)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * CCMP gives AES, TKIP alone gives TKIP.
     */
    public String getEncryption() {
        String caps = capabilities == null ? "" : capabilities;
        if (caps.contains("CCMP")) {
            return "AES";
        } else if (caps.contains("TKIP")) {
            return "TKIP";
        } else if (caps.contains("WEP")) {
            return "WEP";
        }
        return "NONE";
    }

    /**
     * NONE, WEP, PSK or EAP, as the phone's Wi-Fi settings class networks.
     */
    public String getSecurityType() {
        String caps = capabilities == null ? "" : capabilities;
        if (caps.contains("WEP")) {
            return "WEP";
        } else if (caps.contains("PSK") || caps.contains("SAE")) {
            return "PSK";
        } else if (caps.contains("EAP")) {
            return "EAP";
        }
        return "NONE";
    }

    /**
     * SSID, BSSID and capabilities on one line, for test output.
     */
    public String getSummary() {
        return ssid + " " + bssid + " " + capabilities;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeString(capabilities);
        dest.writeParcelable(scanResult, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
        @Override
        public WifiInfo createFromParcel(Parcel in) {
            return new WifiInfo(in);
        }

        @Override
        public WifiInfo[] newArray(int size) {
            return new WifiInfo[size];
        }
    };
}
