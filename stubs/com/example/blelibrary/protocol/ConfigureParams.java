// Stands in for the unserved BLE library com.example.blelibrary: a legacy module's router settings.
package com.example.blelibrary.protocol;

/**
 * Written as JSON with the SSID as its bytes, e.g. {"ssid":[72,111,109,101],"password":"secret",
 * "pwdType":2}.
 */
public class ConfigureParams {
    private final byte[] ssid;
    private final String password;
    private final int pwdType;

    public ConfigureParams(byte[] ssid, String password, int pwdType) {
        this.ssid = ssid;
        this.password = password;
        this.pwdType = pwdType;
    }
}
