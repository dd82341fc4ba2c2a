package com.welrerio.wifi.bug;

/**
 * Posted to the crash report when the Wi-Fi scan finds no device. code tells the reported cases
 * apart.
 */
public class ScanWifiException extends Exception {
    private final int code;

    public ScanWifiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
