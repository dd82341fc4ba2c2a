package com.welrerio.wifi.WebService.Models;

/**
 * Shares a device with another account, named by its user ID.
 */
public class SoShareDeviceDetail {
    public String friendUserID;
    public String macAddress;
}
