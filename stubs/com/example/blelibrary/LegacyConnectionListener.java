// Stands in for the unserved BLE library com.example.blelibrary: hears a LegacyBleClient's link.
package com.example.blelibrary;

/**
 * Called on the main thread, in the order onConnected, onReady, onDisconnect.
 */
public interface LegacyConnectionListener {
    /**
     * The GATT link is up; requests have to wait for onReady.
     */
    void onConnected();

    /**
     * Services found and notifications on: requests can go out.
     */
    void onReady();

    /**
     * The link went down or could not be made. Not called after close().
     */
    void onDisconnect();
}
