// Stands in for the unserved BLE library com.example.blelibrary: a router seen by a legacy module.
package com.example.blelibrary.protocol;

/**
 * One entry of a legacy module's Wi-Fi list, read from JSON such as
 * {"ssid":"HomeNet","authMode":2}.
 */
public class OldBLERouterWifiInfo {
    private String ssid;
    private int authMode;

    /**
     * The same router in the form of the standard protocol.
     */
    public BLERouterWifiInfo transNew() {
        return new BLERouterWifiInfo(ssid, authMode);
    }
}
