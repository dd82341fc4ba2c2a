package com.welrerio.wifi.Model;

/**
 * One item of a multi-channel switch, as listed by DeviceProtocol.queryDeviceItems: a channel,
 * counted from 1, and whether it is on.
 */
public class DeviceItem {
    public int channel;
    public boolean on;
}
