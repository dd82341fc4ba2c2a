/*
 * Keeps at most one BleDeviceApi per MAC address in two static maps, chosen by device type: types
 * above 1 use newConnections with NewBleDeviceApi, and types 1 and below use legacyConnections
 * with OldBleDeviceApi. getOrCreateConnection builds and caches an instance on first use, and
 * getConnection only looks one up. removeConnection and disconnect drop an entry and close it,
 * while closeAllConnections closes every cached instance. Each method holds the class lock, so a
 * lookup followed by an insert cannot race with another thread creating a second instance for the
 * same address.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import android.util.Log;

import com.example.blelibrary.scan.LEDNetWFDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceConnectionManager {
    private static final String TAG = "com.welrerio.wifi.activity.DeviceSetup.ble.device.l";

    /**
     * Keyed by MAC address. These are ConcurrentHashMaps, yet every access below also holds the
     * class lock, and that lock is what makes get-then-put atomic.
     */
    private static final Map<String, BleDeviceApi> newConnections = new ConcurrentHashMap<>();
    private static final Map<String, BleDeviceApi> legacyConnections = new ConcurrentHashMap<>();

    /**
     * Closes each registered connection in both maps and logs its address. Holding the class lock
     * keeps the other methods from adding or removing entries during the iteration.
     */
    public static void closeAllConnections() {
        synchronized (DeviceConnectionManager.class) {
            for (Map.Entry<String, BleDeviceApi>entry : newConnections.entrySet()){
                entry.getValue().close();
                Log.e(TAG, "disconnect " + entry.getKey());
            }

            for (Map.Entry<String, BleDeviceApi>entry : legacyConnections.entrySet()){
                entry.getValue().close();
                Log.e(TAG, "disconnect " + entry.getKey());
            }

        }

    }
    public static void disconnect(LEDNetWFDevice ledNetWFDevice){
        removeConnection(ledNetWFDevice.getMacAddress(), ledNetWFDevice.getDeviceType());
    }

    /**
     * The type picks the map by the same rule as getOrCreateConnection, where above 1 means
     * newConnections. A type on the other side of that line misses the entry. An unknown address
     * closes nothing.
     */
    public static void removeConnection(String address, int type) {
        synchronized (DeviceConnectionManager.class) {
            BleDeviceApi old;
            if (type > 1) {
                old = newConnections.get(address);
                newConnections.remove(address);
            } else {
                old = legacyConnections.get(address);
                legacyConnections.remove(address);
            }
            if (old != null) {
                old.close();
            }
        }
    }

    /**
     * Example: the first call for a type-2 device with address A creates and stores a
     * NewBleDeviceApi, and later calls with A return that same instance until removeConnection
     * drops it.
     */
    public static BleDeviceApi getOrCreateConnection(LEDNetWFDevice device) {
        synchronized (DeviceConnectionManager.class) {
            if (device.getDeviceType() > 1) {
                BleDeviceApi s = newConnections.get(device.getMacAddress());

                if (s == null) {
                    s = new NewBleDeviceApi(device);
                    newConnections.put(device.getMacAddress(), s);
                }

                return s;
            } else {
                BleDeviceApi s = legacyConnections.get(device.getMacAddress());


                if (s == null) {
                    s = new OldBleDeviceApi(device);

                    legacyConnections.put(device.getMacAddress(), s);

                }

                return s;
            }

        }
    }
    /**
     * Lookup only. It returns null when nothing was created for that address under this type, and
     * it never creates an instance.
     */
    public static BleDeviceApi getConnection(String address, int type) {
        synchronized (DeviceConnectionManager.class) {


            if (type > 1) {
                BleDeviceApi s = newConnections.get(address);
            return s;
            } else {
                BleDeviceApi  s = legacyConnections.get(address);
            return s;
            }

        }
    }

}
