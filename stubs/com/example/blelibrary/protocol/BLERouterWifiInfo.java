// Stands in for the unserved BLE library com.example.blelibrary: a router the module can see.
package com.example.blelibrary.protocol;

/**
 * One entry of the module's Wi-Fi list, read from JSON such as {"s":"HomeNet","a":2}: s is the
 * SSID, a the auth mode by number (0 OPEN, any other a WPA/WPA2 passphrase).
 */
public class BLERouterWifiInfo {
    private String s;
    private int a;

    public BLERouterWifiInfo(String s, int a) {
        this.s = s;
        this.a = a;
    }

    public String getS() {
        return s;
    }

    public int getA() {
        return a;
    }
}
