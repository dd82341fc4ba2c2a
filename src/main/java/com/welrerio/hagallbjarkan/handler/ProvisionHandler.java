package com.welrerio.hagallbjarkan.handler;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.device.BaseDevice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Searches for devices to add: during a search it posts every advertised device whose MAC is not
 * among the app's (the list it was given), once per advertisement.
 */
public abstract class ProvisionHandler extends BaseHandler {

    private final Set<String> macAddresses = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable timeout;

    private volatile boolean searching = false;

    protected ProvisionHandler(List<String> macAddresses) {
        this.macAddresses.addAll(macAddresses);
    }

    public synchronized void updateMacList(List<String> macAddresses) {
        this.macAddresses.clear();
        this.macAddresses.addAll(macAddresses);
    }

    /**
     * Searches for duration milliseconds, then stops and calls onTimeout with this handler. A
     * search already running starts over.
     */
    public synchronized void start(int duration, Consumer<ProvisionHandler> onTimeout) {
        stop();
        searching = true;
        timeout = () -> {
            stop();
            onTimeout.accept(this);
        };
        mainHandler.postDelayed(timeout, duration);
    }

    /**
     * Ends the search without calling its onTimeout.
     */
    public synchronized void stop() {
        searching = false;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * Posts the device if a search runs and its MAC is not the app's; returns whether it did.
     */
    protected boolean report(BaseDevice device) {
        if (!searching || device == null) {
            return false;
        }
        synchronized (this) {
            if (macAddresses.contains(device.getMacAddress())) {
                return false;
            }
        }
        postEvent(device);
        return true;
    }
}
