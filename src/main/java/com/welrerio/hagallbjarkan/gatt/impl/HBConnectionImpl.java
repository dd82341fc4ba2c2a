/*
 * Implements HBConnection as its own GATT callback. The connection runs connect, then
 * onConnectionStateChange starts discovery, onServicesDiscovered caches services and requests the
 * MTU, and onMtuChanged stores the payload size, enables the configured notification, marks the
 * link connected and calls onConnected after 250 ms. Writes go through a queue whose head is the
 * write in flight; each successful onCharacteristicWrite completes the head and starts the next.
 * Every failure path ends in onDisconnected, which resets state, fails queued futures, closes the
 * client and notifies the monitor that the auto-connect thread waits on, so it retries while
 * attempts remain.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;

public class HBConnectionImpl extends BluetoothGattCallback implements HBConnection {

    private final static String TAG = HBConnectionImpl.class.getName();

    /**
     * Descriptor that onMtuChanged writes with ENABLE_NOTIFICATION_VALUE to switch on
     * notifications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("0002902-0000-1000-8000-00805f9b34fb");

    /**
     * One pending write with its future. Lombok builds a constructor over the final fields in
     * declaration order, and the call in write follows that order.
     */
    @RequiredArgsConstructor
    public static class Writer {
        private final UUID serviceUuId;
        private final UUID characteristicUuId;
        private final byte[] bytes;
        private final WriteFuture<Boolean> writeFuture;
        private final boolean isReliable;
    }


    private BluetoothGatt mGatt;

    private ReceiveCallback mReceiveCallback;

    private ConnectCallback mConnectCallback;

    private final Map<UUID, BluetoothGattService> mServices = new HashMap<>();

    /**
     * The head has already been passed to writeCharacteristic and waits for its callback; the
     * entries behind it have not been sent yet.
     */
    private final ConcurrentLinkedDeque<Writer> writeMessagesQueue = new ConcurrentLinkedDeque<>();

    private UUID notifyServiceUuId;
    private UUID notifyCharacteristicUuId;

    /**
     * Remaining connection attempts in auto-connect mode. It is decremented only while positive
     * and the loop stops at zero, so a negative value retries without limit. Example: 3 gives
     * attempts at 3→2, 2→1 and 1→0, and the next pass sees 0, disconnects and calls onClose.
     */
    private final AtomicInteger attemptConnect = new AtomicInteger(-1);

    private final Set<ReceiveCallback> receiveCallbacks = new HashSet<>();

    /**
     * The budget connect was given; restored after each successful MTU exchange.
     */
    private int initAttemptConnect = -1;

    /**
     * Payload size: negotiated MTU minus 4 once onMtuChanged runs, for example 186 becomes 182.
     * Before a request it is reset to requestMtu.
     */
    private int MTU = 186;

    private int requestMtu = 186;

    /**
     * STATE_CONNECTED is stored only by onMtuChanged, so isConnected stays false until setup is
     * complete.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    private boolean isDisconnected = false;

    /**
     * Cleared by connect and set again only by disconnect(), so repeated connect calls do nothing
     * until the app disconnects.
     */
    private boolean enableConnect = true;

    /**
     * Lets onMtuChanged ignore MTU callbacks that arrive before this link's discovery finished.
     */
    private boolean servicesDiscovered = false;

    private void connectGatt(Context context, BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(context, false, this);
        }
    }

    /**
     * Fails every queued write, including the one in flight, and empties the queue;
     * ConcurrentLinkedDeque lets entries be removed while it is being iterated.
     */
    private void notifyWriteFutureDisconnect() {

        for (Writer writer : writeMessagesQueue) {
            writer.writeFuture.setThrowable(new RuntimeException("write failed."));
            writeMessagesQueue.remove(writer);
        }
    }

    /**
     * Common teardown for app disconnects and every failure callback. Because it runs under this
     * monitor, notify() is legal here and wakes the auto-connect thread parked in wait().
     */
    private void onDisconnected() {
        synchronized (this) {

            Log.i(TAG, "onDisconnected.");

            state = BluetoothProfile.STATE_DISCONNECTED;

            servicesDiscovered = false;

            mServices.clear();

            notifyWriteFutureDisconnect();

            // Closes the client, so the next connectGatt in the retry loop creates a new one.
            releaseConnection();

            notify();

            if (mConnectCallback != null) {
                mConnectCallback.onDisconnected();
            }
        }
    }

    private void releaseConnection() {

        if (mGatt != null) {
            // Clears the cached GATT table through the hidden refresh() method.
            try {
                mGatt.getClass().getMethod("refresh").invoke(mGatt);
            } catch (Exception e) {
                Log.w(TAG, "An exception occurred while refreshing device", e);
            }
            mGatt.disconnect();
            mGatt.close();
        }

    }

    /**
     * Runs after a successful write callback. The head is the write just acknowledged and
     * completes with true. The following writers are tried in turn; those whose writeValue fails
     * already carry their exception and are dropped, and the first one sent goes back to the head.
     * Example: with [A, B, C] and B's service missing, A gets true, B fails, and C is sent and
     * becomes the head.
     */
    private void writeNext() {


        Writer writer = writeMessagesQueue.pollFirst();

        if (writer != null) {

            writer.writeFuture.set(true);

            writer = writeMessagesQueue.pollFirst();

            while (writer != null && !writeValue(writer)) {

                writer = writeMessagesQueue.pollFirst();
            }

            if (writer != null) {

                writeMessagesQueue.addFirst(writer);
            }

        }
    }

    /**
     * Checks link state, service and characteristic in that order; each failure sets the future's
     * exception and returns false, and the caller must not queue that writer.
     */
    private boolean writeValue(Writer writer) {

        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            writer.writeFuture.setThrowable(new RuntimeException("write failed."));
            return false;
        }

        BluetoothGattService service = mServices.get(writer.serviceUuId);

        if (service == null) {
            writer.writeFuture.setThrowable(
                    new NullPointerException("Not found the service uuid : " + writer.serviceUuId.toString()));
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(writer.characteristicUuId);

        if (characteristic == null) {
            writer.writeFuture.setThrowable(
                    new NullPointerException("Not found the characteristic uuid : " + writer.characteristicUuId.toString()));
            return false;
        }

        // A reliable write uses write-with-response; otherwise the write goes without response.
        if (writer.isReliable) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        characteristic.setValue(writer.bytes);

        Log.i(TAG, "writer.bytes : " + ConvertUtil.byte2HexStr(writer.bytes, writer.bytes.length));

        if (!mGatt.writeCharacteristic(characteristic)) {
            writer.writeFuture.setThrowable(new RuntimeException("write failed."));
            return false;
        }

        return true;
    }

    @Override
    public void addReceiveCallback(ReceiveCallback receiveCallback) {
        synchronized (this) {
            this.receiveCallbacks.add(receiveCallback);
        }
    }

    @Override
    public void connect(Context context, boolean autoConnect, int attemptConnect, BluetoothDevice device) {

        synchronized (this) {

            // Only the first call after construction or after disconnect() starts a connection.
            if (!enableConnect) {
                return;
            }

            this.initAttemptConnect = attemptConnect;

            this.attemptConnect.set(attemptConnect);

            enableConnect = false;

            isDisconnected = false;

            if (autoConnect) {

                // Reconnects after every disconnect until the attempts run out or disconnect() is called.
                new Thread(() -> {

                    while (!isDisconnected) {

                        // The thread holds the monitor only until wait(), which releases it, so
                        // the synchronized GATT callbacks can run while it sleeps.
                        synchronized (HBConnectionImpl.this) {
                            try {

                                if (isDisconnected) {
                                    Log.i(TAG, " isDisconnected true");
                                    return;
                                }

                                if (this.attemptConnect.get() == 0) {

                                    // disconnect() sets isDisconnected, so the loop also ends; the
                                    // monitor is reentrant, so calling it here is allowed.
                                    disconnect();

                                    if (mConnectCallback != null) {
                                        mConnectCallback.onClose();
                                    }
                                    return;
                                }

                                if (mConnectCallback != null) {
                                    mConnectCallback.onConnecting();
                                }

                                if (this.attemptConnect.get() > 0) {
                                    this.attemptConnect.decrementAndGet();
                                }

                                Log.i(TAG, "Connecting...");

                                connectGatt(context, device);

                                // Resumes only when onDisconnected calls notify; a successful
                                // connection never notifies, so the thread stays parked while the
                                // link is up.
                                wait();

                            } catch (InterruptedException e) {
                                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                            }
                        }

                    }

                }).start();

            } else {

                if (mConnectCallback != null) {
                    mConnectCallback.onConnecting();
                }

                // Single attempt: the retry budget is stored but not used on this path.
                connectGatt(context, device);
            }

        }

    }

    /**
     * Sets isDisconnected so that in-flight callbacks and the retry loop stop, and sets
     * enableConnect so that connect works again.
     */
    @Override
    public void disconnect() {

        synchronized (this) {
            isDisconnected = true;
            enableConnect = true;
            onDisconnected();
        }
    }

    @Override
    public int getMtu() {
        return MTU;
    }

    @Override
    public boolean isConnected() {

        return state == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        synchronized (this) {

            // A notification on a link that is stopped or not yet fully set up tears it down
            // instead of delivering data.
            if (isDisconnected) {
                onDisconnected();
                return;
            }

            if (state != BluetoothProfile.STATE_CONNECTED) {
                onDisconnected();
                return;
            }

            // Delivered to the single receiver first, then to each receiver in the set, all under
            // the monitor.
            if (mReceiveCallback != null) {
                mReceiveCallback.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
            }

            for (ReceiveCallback receiveCallback : receiveCallbacks) {
                receiveCallback.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        synchronized (this) {

            // A failed write drops the whole link, which also fails every write still queued.
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {

                onDisconnected();

                return;
            }

            writeNext();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {

        synchronized (this) {

            // The connected state is only taken over once the MTU has been negotiated.
            if (BluetoothProfile.STATE_CONNECTED != state) {
                this.state = state;
            }

            Log.i(TAG, " connection state  " + this.state + " status " + status);

            // An error status, a non-connected state or a pending disconnect all tear down.
            if (status != BluetoothGatt.GATT_SUCCESS || state != BluetoothProfile.STATE_CONNECTED || isDisconnected) {
                onDisconnected();
                return;
            }

            // Clears the old cache before a new discovery, so writes cannot find stale services.
            servicesDiscovered = false;

            mServices.clear();

            if (gatt.discoverServices()) {
                Log.i(TAG, " discover services succeed. ");
            } else {
                onDisconnected();
            }

        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        // MTU callbacks that come before discovery, which this class does not request, are
        // ignored.
        if (!servicesDiscovered) {
            return;
        }

        synchronized (this) {

            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }

            Log.i(TAG, " onMtuChange " + mtu);

            MTU = (mtu - 4);

            // Notifications are enabled only when setEnableNotifyCharacteristic was called and
            // both UUIDs exist on the device; otherwise setup finishes without them.
            if (notifyServiceUuId != null && notifyCharacteristicUuId != null) {

                BluetoothGattService service = mServices.get(notifyServiceUuId);

                if (service != null) {

                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(notifyCharacteristicUuId);

                    if (characteristic != null) {

                        if (!gatt.setCharacteristicNotification(characteristic, true)) {
                            onDisconnected();
                            Log.i(TAG, " enable notification failed.");
                            return;
                        }

                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);

                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        // The descriptor write result is only logged; setup continues even if it
                        // was refused.
                        Log.i(TAG, " enable notification succeed. " + gatt.writeDescriptor(descriptor));
                    }
                }

            }
            state = BluetoothProfile.STATE_CONNECTED;

            // Each successful connection restores the full retry budget for the next drop.
            attemptConnect.set(initAttemptConnect);

            if (mConnectCallback != null) {
                // onConnected runs 250 ms later on a separate thread and outside the monitor, so
                // the callback may take the monitor itself.
                new Thread(() -> {
                    try {
                        Thread.sleep(250);
                        mConnectCallback.onConnected();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        synchronized (this) {

            // Reset because after an earlier negotiation MTU holds the reduced payload size; every
            // discovery therefore requests what setMtu stored, 186 by default.
            MTU = requestMtu;

            // The reset runs before this check, so it takes place even when discovery failed.
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }

            Log.i(TAG, " onServicesDiscovered ");

            servicesDiscovered = true;

            List<BluetoothGattService> services = gatt.getServices();

            for (BluetoothGattService s : services) {
                mServices.put(s.getUuid(), s);

                Log.i(TAG, "service " + s.getUuid().toString());

                List<BluetoothGattCharacteristic> characteristicList = s.getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    Log.i(TAG, " characteristic " + characteristic.getUuid().toString());
                }

            }

            // The result arrives in onMtuChanged, which finishes the connection setup.
            if (!gatt.requestMtu(MTU)) {
                onDisconnected();
            }

            Log.i(TAG, " request mtu succeed. ");
        }
    }

    @Override
    public void read(UUID serviceUuId, UUID characteristicUuId, byte[] value) {
    }

    @Override
    public void removeCallback(ReceiveCallback receiveCallback) {
        synchronized (this) {
            this.receiveCallbacks.remove(receiveCallback);
        }
    }

    @Override
    public void setConnectCallback(ConnectCallback mConnectCallback) {
        this.mConnectCallback = mConnectCallback;
    }

    @Override
    public void setEnableNotifyCharacteristic(UUID notifyServiceUuId, UUID notifyCharacteristicUuId) {

        this.notifyServiceUuId = notifyServiceUuId;
        this.notifyCharacteristicUuId = notifyCharacteristicUuId;
    }

    /**
     * Used only at the next discovery; the current payload size does not change.
     */
    @Override
    public void setMtu(int mtu) {
        this.requestMtu = mtu;
    }

    @Override
    public void setReceiveCallback(ReceiveCallback mReceiveCallback) {
        this.mReceiveCallback = mReceiveCallback;
    }

    /**
     * Returns a future at once. If it is already failed, nothing was queued.
     */
    @Override
    public WriteFuture<Boolean> write(UUID serviceUuId, UUID characteristicUuId, byte[] bytes, boolean isReliable) {

        synchronized (this) {

            WriteFuture<Boolean> writeFuture = new WriteFuture<>();

            if (isDisconnected) {
                writeFuture.setThrowable(new RuntimeException("write failed."));
                return writeFuture;
            }

            Writer writer = new Writer(serviceUuId, characteristicUuId, bytes, writeFuture, isReliable);

            // Only one write is in flight; later ones wait in the queue for onCharacteristicWrite.
            if (writeMessagesQueue.size() == 0) {

                boolean res = writeValue(writer);

                if (res) {
                    writeMessagesQueue.addFirst(writer);
                }

            } else {
                writeMessagesQueue.add(writer);
            }

            return writeFuture;
        }

    }
}
