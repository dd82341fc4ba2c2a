package com.welrerio.wifi.Data.model;

/**
 * One tile of a home-screen widget, stored in table WidgetConfiguration. type is 1 for a device,
 * 2 for a group and 3 for a scene; childId is the device's MAC address, the group's id or the
 * scene's id. uniId is widgetId and childId joined by ":", and itemNo the tile's position.
 * valueKeep holds a scene tile's picture name (the scene's fileMd5).
 */
public class DeviceRecord {
    private String uniId;
    private int widgetId;
    private int type;
    private String childId;
    private int itemNo;
    private boolean online;
    private boolean open;
    private String childName;
    private String valueKeep;

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public int getItemNo() {
        return itemNo;
    }

    public void setItemNo(int itemNo) {
        this.itemNo = itemNo;
    }

    /**
     * Whether the tile can be operated; an offline device tile shows the offline icon.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The power state the tile shows.
     */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getValueKeep() {
        return valueKeep;
    }

    public void setValueKeep(String valueKeep) {
        this.valueKeep = valueKeep;
    }
}
