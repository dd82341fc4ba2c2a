package com.welrerio.wifi.Data.model;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * A group of devices on the main screen. The synthetic "All devices" group has recDate 0 and is
 * not editable.
 */
public class DeviceGroup {
    private String uniId;
    private String name;
    private String remark;
    private long recDate;
    private boolean editable = true;
    private boolean expanded;
    private String userUniId;
    private ArrayList<BaseDeviceInfo> devices = new ArrayList<>();

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getUserUniId() {
        return userUniId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Creation time in epoch milliseconds.
     */
    public long getRecDate() {
        return recDate;
    }

    public void setRecDate(long recDate) {
        this.recDate = recDate;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setUserUniId(String userUniId) {
        this.userUniId = userUniId;
    }

    public ArrayList<BaseDeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<BaseDeviceInfo> devices) {
        this.devices = devices;
    }

    /**
     * The members that can be controlled now.
     */
    public ArrayList<BaseDeviceInfo> getValidDevices() {
        ArrayList<BaseDeviceInfo> list = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            if (device.isControllable()) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * True while any member can be controlled.
     */
    public boolean isAvailable() {
        return !getValidDevices().isEmpty();
    }

    /**
     * True when no member that can be controlled is on.
     */
    public boolean isPoweredOff() {
        for (BaseDeviceInfo device : getValidDevices()) {
            if (device.isPowerOn()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The device type all members share, or 0 when they differ or the group is empty.
     */
    public int getDeviceType() {
        int type = 0;
        for (BaseDeviceInfo device : devices) {
            if (type != 0 && device.getDeviceType() != type) {
                return 0;
            }
            type = device.getDeviceType();
        }
        return type;
    }
}
