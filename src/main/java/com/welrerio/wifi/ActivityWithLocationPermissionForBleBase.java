package com.welrerio.wifi;

import android.Manifest;
import android.os.Build;

/**
 * Base for screens that scan for or connect to devices over Bluetooth: besides location, Android
 * 12 and later need the Bluetooth scan and connect permissions.
 */
public abstract class ActivityWithLocationPermissionForBleBase extends ActivityWithLocationPermissionBase {

    /**
     * Runs action once location and, from Android 12, the Bluetooth permissions are held.
     */
    public void runWithPermission(Runnable action) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
        requestPermissionsThen(permissions, action);
    }
}
