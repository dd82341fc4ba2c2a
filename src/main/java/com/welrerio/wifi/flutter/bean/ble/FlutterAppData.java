package com.welrerio.wifi.flutter.bean.ble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The BLE devices and groups of the Flutter side, as syncDevicesAndGroups sends them in JSON.
 * broadcastBluetoothNetwork is the network id of the non-connect lights, absent when there is
 * none.
 */
public class FlutterAppData {

    private List<FlutterDevice> devices = new ArrayList<>();

    private List<FlutterGroup> groups = new ArrayList<>();

    private Long broadcastBluetoothNetwork;

    public List<FlutterDevice> getDevices() {
        return devices;
    }

    public List<FlutterGroup> getGroups() {
        return groups;
    }

    public Long getBroadcastBluetoothNetwork() {
        return broadcastBluetoothNetwork;
    }

    /**
     * entityType is "BLE" for a GATT light and "BROADCAST_BLUE" for a non-connect one; mac is the
     * Bluetooth address, "AA:BB:CC:DD:EE:FF".
     */
    public static class FlutterDevice {

        private String id;

        private String mac;

        private String name;

        private int deviceType;

        private int productId;

        private String entityType;

        private Map<String, Object> property = new HashMap<>();

        public String getId() {
            return id;
        }

        public String getMac() {
            return mac;
        }

        public String getName() {
            return name;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public int getProductId() {
            return productId;
        }

        public String getEntityType() {
            return entityType;
        }

        public Map<String, Object> getProperty() {
            return property;
        }
    }

    /**
     * groupDevices holds the members' ids; groupAddress is the mesh address of a group of
     * non-connect lights.
     */
    public static class FlutterGroup {

        private String groupId;

        private String name;

        private String entityType;

        private List<String> groupDevices = new ArrayList<>();

        private Long groupAddress;

        public String getGroupId() {
            return groupId;
        }

        public String getName() {
            return name;
        }

        public String getEntityType() {
            return entityType;
        }

        public List<String> getGroupDevices() {
            return groupDevices;
        }

        public Long getGroupAddress() {
            return groupAddress;
        }
    }

    /**
     * The version and state (hex) Flutter last knew of a device, kept for its auto-connect.
     */
    public static class AutoConnectCacheData {

        private final int version;

        private final String stateHex;

        public AutoConnectCacheData(int version, String stateHex) {
            this.version = version;
            this.stateHex = stateHex;
        }
    }
}
