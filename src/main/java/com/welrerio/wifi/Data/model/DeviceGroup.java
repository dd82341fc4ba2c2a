package com.welrerio.wifi.Data.model;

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
}
