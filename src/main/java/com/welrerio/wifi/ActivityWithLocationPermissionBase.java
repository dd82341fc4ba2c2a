package com.welrerio.wifi;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.PIX01.blev2.R;

import java.util.ArrayList;

/**
 * Base for screens that need the location permission before they scan for Wi-Fi networks or
 * devices. The work waiting for the permission runs once it is granted; a refusal drops it and
 * says why.
 */
public abstract class ActivityWithLocationPermissionBase extends ActivityBase {

    /**
     * Request code of the permission dialog this base opens.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 0x7d1;

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * The work waiting for the answer to the open permission dialog, or null.
     */
    private Runnable pendingAction;

    /**
     * Runs onGranted at once when the location permission is already held, otherwise after the
     * user grants it.
     */
    public void requestLocationPermission(Runnable onGranted) {
        requestPermissionsThen(LOCATION_PERMISSIONS, onGranted);
    }

    /**
     * Asks only for the permissions not yet held. A later request replaces the waiting one.
     */
    protected void requestPermissionsThen(String[] permissions, Runnable onGranted) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onGranted.run();
            return;
        }
        pendingAction = onGranted;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS || pendingAction == null) {
            return;
        }
        Runnable action = pendingAction;
        pendingAction = null;
        // An empty result means the dialog was dismissed, which counts as a refusal.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            action.run();
        } else {
            showToastResource(R.string.permission_location_denied);
        }
    }
}
