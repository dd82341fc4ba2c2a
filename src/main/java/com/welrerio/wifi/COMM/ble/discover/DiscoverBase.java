/*
 * Holds the running flag and the Bluetooth addresses handled in the current run, shared by every
 * discoverer. start clears the addresses and sets running; stop only clears the flag. isFiltered
 * and recordDevice together make each address count once per run.
 */
package com.welrerio.wifi.COMM.ble.discover;

import com.example.blelibrary.scan.LEDNetWFDevice;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DiscoverBase {
    /**
     * contains is a linear search, so each lookup grows with the number of devices seen in the
     * run.
     */
    private final ArrayList<String> seenAddresses = new ArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean(false);

    public boolean isRunning() {
        return this.running.get();
    }

    // True while stopped or when the device was already handled during the current run.
    boolean isFiltered(LEDNetWFDevice lEDNetWFDevice) {
        return !this.running.get() || this.seenAddresses.contains(lEDNetWFDevice.getBluetoothAddress());
    }

    void recordDevice(LEDNetWFDevice lEDNetWFDevice) {
        this.seenAddresses.add(lEDNetWFDevice.getBluetoothAddress());
    }

    public void start() {
        this.seenAddresses.clear();
        this.running.set(true);
    }

    public void stop() {
        this.running.set(false);
    }
}
