// Stands in for the unserved BLE library com.example.blelibrary: the router a module should join.
package com.example.blelibrary.protocol;

/**
 * Written as {"ssid":"HomeNet","password":"secret"}.
 */
public class ConfigRouterParam {
    private final String ssid;
    private final String password;

    public ConfigRouterParam(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
