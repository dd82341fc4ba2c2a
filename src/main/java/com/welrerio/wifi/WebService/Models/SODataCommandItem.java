package com.welrerio.wifi.WebService.Models;

/**
 * One command for the server to pass to a device: its MAC address and the frame as hex.
 */
public class SODataCommandItem {
    public String macAddress;
    public String hexData;
}
