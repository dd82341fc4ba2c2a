package com.welrerio.wifi.WebService.Models;

/**
 * A device's new name, sent to the server under these field names and kept in table
 * WaitUploadDevName until it is.
 */
public class SODeviceNameInfo {
    public String macAddress;
    public String deviceName;
}
