/*
 * Holds one device's entry for a feedback report. The fields are private and have only setters, so
 * the code here reads none of them back.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * One device in a feedback report, and whether it was reachable locally and through the server.
 */
public class FeedbackDeviceInfo {
    private int deviceType;
    private String deviceName;
    private String macAddress;
    private int versionNum;
    private boolean local;
    private boolean remote;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setVersionNum(int versionNum) {
        this.versionNum = versionNum;
    }

    /**
     * local and remote are set separately, so a device can be marked reachable both ways, one way
     * or neither.
     */
    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }
}
