package com.welrerio.wifi.Data.model;

/**
 * Membership of one device (by MAC address) in one group (by the group's uniId).
 */
public class GroupDeviceItem {
    private String uniId;
    private String groupUniId;
    private String macAddress;

    public String getUniId() {
        return uniId;
    }

    public String getGroupUniId() {
        return groupUniId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setGroupUniId(String groupUniId) {
        this.groupUniId = groupUniId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
