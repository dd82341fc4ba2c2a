/*
 * Keeps device records and group membership in the local database, and tracks in memory which
 * stored devices have been seen since start. Device records go through DeviceDao, keyed by MAC
 * address. Groups go through ConnectionStore, and their members go through GroupDeviceDao as one
 * row per group and MAC pair. setDeviceFound fills foundMacs, and getPendingDevices subtracts that
 * set from all stored records. saveGroup rewrites a group's member rows from its in-memory device
 * list, while addDeviceToGroup adds a single row and updates that list.
 */
package com.welrerio.wifi.database;

import android.content.Context;

import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Data.model.GroupDeviceItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The devices and groups stored on this phone. A stored device that has not been found on the
 * network or over Bluetooth since the app started is pending.
 */
public class DeviceManager {
    /**
     * This set lives only in memory, so after a restart it is empty and every stored device counts
     * as pending until setDeviceFound adds it. The synchronized wrapper serialises each add,
     * remove and contains call.
     */
    private static final Set<String> foundMacs = Collections.synchronizedSet(new HashSet<>());

    /**
     * Stores the device's record. With replace false, an existing record is left as it is.
     */
    public static void saveDevice(BaseDeviceInfo deviceInfo, Context context, boolean replace) {
        DeviceDao dao = DeviceDao.getInstance();
        DeviceInfo record = dao.findByMacAddress(deviceInfo.getMacAddress());
        // When a record exists and replace is false, the method returns before any field is
        // touched, so the stored name and data stay as they were.
        if (record != null && !replace) {
            return;
        }
        if (record == null) {
            record = new DeviceInfo();
            record.setMacAddress(deviceInfo.getMacAddress());
        }
        // Every descriptive field, the name included, is overwritten from deviceInfo, so with
        // replace true a name set through updateDeviceName gives way to deviceInfo's name.
        record.setDeviceType(deviceInfo.getDeviceType());
        record.setLedVersionNum(deviceInfo.getLedVersionNum());
        record.setFirmwareVersion(deviceInfo.getFirmwareVersion());
        record.setDeviceName(deviceInfo.getName());
        record.setBle(deviceInfo.isBleDevice());
        record.setStoredData(deviceInfo.getStoredData());
        dao.save(record);
    }

    /**
     * The stored record of this MAC address, or null.
     */
    public static DeviceInfo findDeviceInfo(String macAddress, Context context) {
        return DeviceDao.getInstance().findByMacAddress(macAddress);
    }

    /**
     * The stored record, or a new unsaved one for this MAC address.
     */
    public static DeviceInfo findOrCreateDevice(String macAddress, Context context) {
        DeviceInfo record = findDeviceInfo(macAddress, context);
        if (record == null) {
            record = new DeviceInfo();
            record.setMacAddress(macAddress);
        }
        return record;
    }

    /**
     * The stored device made into its device type, or null when it is not stored.
     */
    public static BaseDeviceInfo findDevice(String macAddress, Context context) {
        DeviceInfo record = findDeviceInfo(macAddress, context);
        return record == null ? null : DeviceFactory.createDevice(record.getDeviceType(), record);
    }

    public static void deleteDevice(String macAddress, Context context) {
        DeviceDao.getInstance().delete(macAddress);
        // Dropping the found flag as well means a device stored again later starts out pending
        // until it is found anew.
        foundMacs.remove(macAddress);
    }

    /**
     * Renames the stored device; onSaved, when given, runs afterwards.
     */
    public static void updateDeviceName(BaseDeviceInfo deviceInfo, String name, Context context, Runnable onSaved) {
        DeviceInfo record = findDeviceInfo(deviceInfo.getMacAddress(), context);
        // Without a stored record nothing is written, but onSaved still runs either way.
        if (record != null) {
            record.setDeviceName(name);
            DeviceDao.getInstance().save(record);
        }
        if (onSaved != null) {
            onSaved.run();
        }
    }

    public static List<DeviceInfo> getBleDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        for (DeviceInfo record : DeviceDao.getInstance().queryAll()) {
            if (record.isBle()) {
                devices.add(record);
            }
        }
        return devices;
    }

    public static List<String> getBleDeviceMacs() {
        List<String> macs = new ArrayList<>();
        for (DeviceInfo record : getBleDevices()) {
            macs.add(record.getMacAddress());
        }
        return macs;
    }

    public static void setDeviceFound(BaseDeviceInfo deviceInfo, boolean found) {
        if (found) {
            foundMacs.add(deviceInfo.getMacAddress());
        } else {
            foundMacs.remove(deviceInfo.getMacAddress());
        }
    }

    /**
     * The stored devices not found since the app started.
     */
    public static List<DeviceInfo> getPendingDevices() {
        List<DeviceInfo> pending = new ArrayList<>();
        for (DeviceInfo record : DeviceDao.getInstance().queryAll()) {
            // Matching is by exact MAC string, so the same address in a different letter case or
            // format counts as not found.
            if (!foundMacs.contains(record.getMacAddress())) {
                pending.add(record);
            }
        }
        return pending;
    }

    public static ArrayList<DeviceGroup> loadGroups(Context context, String userUniId) {
        return ConnectionStore.getInstance().queryByUserId(userUniId);
    }

    /**
     * The group's members among the given devices, in the devices' order.
     */
    public static ArrayList<BaseDeviceInfo> getGroupDevices(Context context, String groupUniId, List<BaseDeviceInfo> devices) {
        // Member MACs go into a set first, so each device check is a single lookup. Member rows
        // whose MAC is absent from devices are left out of the result.
        Set<String> macs = new HashSet<>();
        for (GroupDeviceItem item : GroupDeviceDao.getInstance().queryByGroupId(groupUniId)) {
            macs.add(item.getMacAddress());
        }
        ArrayList<BaseDeviceInfo> members = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            if (macs.contains(device.getMacAddress())) {
                members.add(device);
            }
        }
        return members;
    }

    public static void addDeviceToGroup(Context context, BaseDeviceInfo deviceInfo, DeviceGroup group) {
        // The row id from groupDeviceItem is fixed per group and MAC, so adding the same device
        // twice replaces the row through BaseDao's CONFLICT_REPLACE insert instead of adding a
        // second row.
        GroupDeviceDao.getInstance().save(groupDeviceItem(group.getUniId(), deviceInfo.getMacAddress()));
        // The link row is written even when the group's device list is null. The list gains
        // deviceInfo only when it exists and holds no equal entry, so repeat calls do not
        // duplicate it in memory.
        if (group.getDevices() != null && !group.getDevices().contains(deviceInfo)) {
            group.getDevices().add(deviceInfo);
        }
    }

    /**
     * Stores the group and makes its stored members the group's devices.
     */
    public static void saveGroup(Context context, DeviceGroup group) {
        ConnectionStore.getInstance().save(group);
        GroupDeviceDao members = GroupDeviceDao.getInstance();
        // All member rows are deleted before rewriting, so a device dropped from the in-memory
        // list also leaves the stored group. With a null list the group ends up with no stored
        // members.
        members.deleteByGroupId(group.getUniId());
        if (group.getDevices() != null) {
            for (BaseDeviceInfo device : group.getDevices()) {
                members.save(groupDeviceItem(group.getUniId(), device.getMacAddress()));
            }
        }
    }

    public static void deleteGroup(Context context, String groupUniId) {
        GroupDeviceDao.getInstance().deleteByGroupId(groupUniId);
        ConnectionStore.getInstance().delete(groupUniId);
    }

    private static GroupDeviceItem groupDeviceItem(String groupUniId, String macAddress) {
        GroupDeviceItem item = new GroupDeviceItem();
        // For example, group "g1" and MAC "AA:BB:CC:DD:EE:FF" give "g1/AA:BB:CC:DD:EE:FF", one id
        // per pair, used as the GroupDevice primary key.
        item.setUniId(groupUniId + "/" + macAddress);
        item.setGroupUniId(groupUniId);
        item.setMacAddress(macAddress);
        return item;
    }
}
