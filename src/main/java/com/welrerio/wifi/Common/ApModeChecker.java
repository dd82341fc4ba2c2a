/*
 * Matches the current SSID against fixed prefixes, checks a dotted IPv4 string part by part, asks
 * the system whether the active network runs over a VPN, and picks the largest whole unit for a
 * duration string. The methods are static and share no state.
 */
package com.welrerio.wifi.Common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.PIX01.blev2.R;

import welrerio.wifi.library.net.WifiScanner;

/**
 * Tells whether the phone is on a device's own access point, and formats fade and delay times.
 */
public class ApModeChecker {
    /**
     * The SSID prefixes of the devices' setup access points.
     */
    private static final String[] DEVICE_AP_PREFIXES = {"LEDnet", "FluxNet", "Armacost"};

    public static boolean isDeviceApSsid(String ssid) {
        if (ssid == null) {
            return false;
        }
        for (String prefix : DEVICE_AP_PREFIXES) {
            // The match is case-sensitive: "LEDnet12AB" matches, "lednet12AB" does not.
            if (ssid.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConnectedToDeviceAp(WifiScanner wifiScanner) {
        return isDeviceApSsid(wifiScanner.getCurrentSsid());
    }

    /**
     * A discovery reply is kept only when it names a usable IPv4 address.
     */
    public static boolean isIpAllowed(String ipAddress) {
        // Null and the all-zero address are rejected before any parsing.
        if (ipAddress == null || ipAddress.equals("0.0.0.0")) {
            return false;
        }
        // Splits on a literal dot: "192.168.1" has three parts and is rejected, and "1..2.3"
        // yields an empty part that parseInt rejects.
        String[] parts = ipAddress.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                int value = Integer.parseInt(part);
                // "256" and "-1" both parse but fall outside 0 to 255.
                if (value < 0 || value > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    public static boolean isVpnActive() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // With no active network, or no capabilities for it, the result is false.
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * For example 30 gives "30 s", 120 "2 min", 3600 "1 h" and 90 "1 min 30 s".
     */
    public static String formatDuration(Context context, int seconds) {
        // The checks run from the largest unit down: 7200 gives 2 hours, while 3660 is not a whole
        // hour but is whole minutes, so it gives 61 minutes.
        if (seconds >= 3600 && seconds % 3600 == 0) {
            return context.getString(R.string.duration_hours, seconds / 3600);
        }
        if (seconds >= 60 && seconds % 60 == 0) {
            return context.getString(R.string.duration_minutes, seconds / 60);
        }
        if (seconds > 60) {
            return context.getString(R.string.duration_minutes_seconds, seconds / 60, seconds % 60);
        }
        // Values below 60, including 0 and negatives, reach this line.
        return context.getString(R.string.duration_seconds, seconds);
    }
}
