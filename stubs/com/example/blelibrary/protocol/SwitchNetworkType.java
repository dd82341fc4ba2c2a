// Stands in for the unserved BLE library com.example.blelibrary: the network mode to switch to.
package com.example.blelibrary.protocol;

/**
 * Written as {"netType":0}.
 */
public class SwitchNetworkType {
    private final int netType;

    public SwitchNetworkType(int netType) {
        this.netType = netType;
    }
}
