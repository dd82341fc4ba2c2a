package com.welrerio.wifi.activity.DeviceSetup.ble.bean;

/**
 * The network mode a legacy module is asked to switch to, sent as JSON such as {"type":2}.
 */
public class NetworkType {
    private int type;

    public NetworkType(int type) {
        this.type = type;
    }
}
