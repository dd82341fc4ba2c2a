// Stands in for the unserved BLE library com.example.blelibrary: hears a GattBleClient's link.
package com.example.blelibrary.client.listener;

/**
 * Called on the main thread.
 */
public interface ConnectionListener {
    /**
     * The link is up and ready for requests: services found and notifications on.
     */
    void onConnected();

    /**
     * The link went down or could not be made. Not called after the client's own disconnect().
     */
    void onDisconnect();
}
