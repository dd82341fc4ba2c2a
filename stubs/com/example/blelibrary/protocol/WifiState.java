// Stands in for the unserved BLE library com.example.blelibrary: the module's Wi-Fi join state.
package com.example.blelibrary.protocol;

/**
 * Read from JSON such as {"state":4}. While the module is still joining the router the state is 2
 * or 3; 1, 4, 5, 8 and 9 end a join (NewBleDeviceApi reads them so).
 */
public class WifiState {
    private int state;

    public int getState() {
        return state;
    }
}
