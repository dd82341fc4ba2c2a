/*
 * Opens an LE GATT client to a device, discovers its services, caches them by UUID and then
 * requests an MTU. Any failure closes the client and reports through GattCallback.onDisconnected.
 * With auto-connect, a background thread calls connectGatt and then waits on autoConnectLock. A
 * dropped link closes the client and notifies that lock, so the loop connects again. disconnect()
 * sets a flag that is never cleared, closes the client and wakes the thread so it exits; after
 * that, connect calls and late platform callbacks are ignored.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class GattConnect extends BluetoothGattCallback {

    /**
     * Listener set through setGattCallback; in this class it is told of disconnects from
     * checkStatus, onConnectionStateChange and onServicesDiscovered.
     */
    public interface GattCallback {

        void onConnected();

        void onDisconnected();

        void onReceive(UUID characteristicUuId, byte[] characteristicValue);
    }

    private final static String TAG = GattConnect.class.getName();

    private BluetoothGatt mGatt;

    private GattCallback mGattCallback;

    /**
     * Set only by disconnect() and never reset, so once set the instance ignores further connects
     * and every platform callback that checks it.
     */
    private boolean isDisconnect = false;

    private boolean autoConnect = false;

    /**
     * Monitor the auto-connect thread sleeps on between attempts; disconnect() and a dropped link
     * notify it.
     */
    private final Object autoConnectLock = new Object();

    /**
     * Filled on each successful discovery and keyed by service UUID, so a service seen again
     * replaces the earlier entry.
     */
    private final Map<UUID, BluetoothGattService> mGattServices = new HashMap<>();

    private int CURRENT_STATE = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Requested in onServicesDiscovered; setMtu changes it only for discoveries that run after the
     * call.
     */
    private int MTU = 256;


    /**
     * Returns true for GATT_SUCCESS. Any other status calls disconnect(), which also ends an
     * auto-connect loop, and then notifies the listener.
     */
    private boolean checkStatus(int status) {

        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect();
            onDisconnect();
            return false;
        }
        return true;
    }

    private void connectGatt(Context context, BluetoothDevice device) {
        // From API 23 the transport argument forces LE for dual-mode devices. The platform's own
        // autoConnect is always false; retries come from the thread in connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(context, false, this);
        }
    }

    private void onDisconnect() {

        if (mGattCallback != null) {
            mGattCallback.onDisconnected();
        }
    }

    public void connect(Context context, BluetoothDevice device, boolean autoConnect) {

        synchronized (this) {

            // After disconnect() this instance cannot connect again.
            if (isDisconnect) {
                return;
            }

            this.autoConnect = autoConnect;

            if (this.autoConnect) {

                // Reconnects each time the lock is released until disconnect() is called.
                new Thread(() -> {

                    while (!isDisconnect) {

                        // The thread takes autoConnectLock on each pass, so disconnect(), which
                        // needs the same lock, cannot run between the isDisconnect check and
                        // connectGatt.
                        synchronized (autoConnectLock) {

                            try {

                                if (isDisconnect) {
                                    return;
                                }

                                connectGatt(context, device);

                                // Sleeps until the link drops or disconnect() notifies the lock;
                                // the loop then reconnects or sees isDisconnect and ends.
                                autoConnectLock.wait();

                            } catch (InterruptedException e) {
                                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                            }
                        }
                    }

                    // Cleared when the loop ends, so later state changes no longer close the
                    // client and notify the lock.
                    this.autoConnect = false;

                }).start();

            } else {
                connectGatt(context, device);
            }
        }

    }

    public void disconnect() {

        // Takes this before autoConnectLock, the same order as onConnectionStateChange, so the two
        // cannot each hold one lock while waiting for the other.
        synchronized (this) {
            synchronized (autoConnectLock) {

                isDisconnect = true;

                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                }

                // Wakes the auto-connect thread so its loop sees isDisconnect and ends.
                autoConnectLock.notifyAll();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        synchronized (this) {

            // Callbacks that arrive after disconnect() are dropped.
            if (isDisconnect) {
                return;
            }

            CURRENT_STATE = newState;

            // An error status or any state other than connected counts as a lost link.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {

                if (autoConnect) {
                    synchronized (autoConnectLock) {
                        // Closes the old client before waking the loop, so the next connectGatt
                        // starts from a released client.
                        gatt.close();
                        autoConnectLock.notifyAll();
                    }
                }

                onDisconnect();


            } else {

                // Discovery only starts here; its result comes back in onServicesDiscovered.
                if (gatt.discoverServices()) {
                    Log.i(TAG, "discovery succeed.");
                } else {
                    // disconnect() is permanent, so a failed discovery also stops any auto-connect
                    // retries.
                    disconnect();
                    onDisconnect();
                    Log.i(TAG, "discovery failed.");
                }
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        synchronized (this) {

            if (isDisconnect) {
                return;
            }

        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        synchronized (this) {

            if (isDisconnect) {
                return;
            }

            if (!checkStatus(status)) return;

            List<BluetoothGattService> services = gatt.getServices();

            // When getServices returns null, the cache stays as it was and the MTU request still
            // goes out.
            if (services != null) {

                for (BluetoothGattService s : services) {
                    mGattServices.put(s.getUuid(), s);
                }
            }

            // requestMtu is asynchronous; onMtuChanged does nothing with the result beyond the
            // isDisconnect check.
            if (gatt.requestMtu(this.MTU)) {
                Log.i(TAG, "request mtu succeed.");
            } else {
                Log.i(TAG, "request mtu failed.");
                disconnect();
                onDisconnect();
            }
        }
    }

    /**
     * Fluent setter that returns this for chaining; it should be set before connect so that early
     * disconnects reach the listener.
     */
    public GattConnect setGattCallback(GattCallback gattCallback) {

        this.mGattCallback = gattCallback;

        return this;
    }

    public GattConnect setMtu(int mtu) {

        this.MTU = mtu;

        return this;
    }
}
