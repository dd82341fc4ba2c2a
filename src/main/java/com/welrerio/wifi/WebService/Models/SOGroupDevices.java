package com.welrerio.wifi.WebService.Models;

/**
 * One device in a server group.
 */
public class SOGroupDevices {
    public String uniID;
    public String groupUniID;
    public String macAddress;
}
