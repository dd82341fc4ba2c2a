package com.welrerio.wifi.Model;

/**
 * One item of a multi-channel switch, as listed by DeviceProtocol.queryDeviceItems.
 */
public class DeviceItem {
}
