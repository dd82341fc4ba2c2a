package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * The Wi-Fi network a light reports when provisioned, read from its JSON reply and handed on to
 * the app as JSON.
 */
public class WifiNetworkInfo {

    private String ssid;

    private String ip;
}
