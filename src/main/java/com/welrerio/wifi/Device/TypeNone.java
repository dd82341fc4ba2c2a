package com.welrerio.wifi.Device;

import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

/**
 * A device whose type byte the app does not know, or whose type is not known yet (0, before its
 * first state reply). It can be listed but not controlled.
 */
public class TypeNone extends BaseDeviceInfo {

    public TypeNone(int deviceType) {
        super(deviceType);
    }

    @Override
    public String getTypeName() {
        return String.format("Unknown (%02X)", getDeviceType());
    }

    @Override
    public boolean canJoinGroup() {
        return false;
    }

    @Override
    public boolean isCapable() {
        return false;
    }

    /**
     * No tabs: the device can't be controlled.
     */
    @Override
    public ArrayList<DeviceMenuItem> getMenuItems(boolean notOnlyRemote) {
        return new ArrayList<>();
    }

    /**
     * No scene actions besides off and on.
     */
    @Override
    public ArrayList<ListValueItem> getSceneActionItems() {
        return new ArrayList<>();
    }
}
