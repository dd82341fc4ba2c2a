package com.welrerio.wifi.activity.DeviceSetup.ble.bean;

/**
 * The cloud server a legacy module connects to, sent as JSON such as
 * {"domain":"host","port":1234,"token":""}.
 */
public class RemoteInfo {
    private String domain;
    private int port;
    private String token;

    public RemoteInfo(String domain, int port, String token) {
        this.domain = domain;
        this.port = port;
        this.token = token;
    }
}
