/*
 * Carries a list of device groups through the event bus; the list is stored and returned as given,
 * not copied.
 */
package com.welrerio.wifi.flutter.event;

import com.welrerio.wifi.Data.model.DeviceGroup;

import java.util.List;

public class GroupUpdateEvent {
    private List<DeviceGroup> updateGroups;

    public GroupUpdateEvent(List<DeviceGroup> updateGroups) {
        this.updateGroups = updateGroups;
    }

    public List<DeviceGroup> getUpdateGroups() {
        return updateGroups;
    }
}
