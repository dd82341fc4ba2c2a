/*
 * Filters BLE scan results down to a whitelist of MAC addresses, keeps the devices it finds in
 * `devices`, and opens GATT connections only when a write or request needs one. Up to `CACHE_SIZE`
 * connections are held in an LRU cache, and evicting one disconnects it and drops its sequence
 * state. Each public operation is wrapped by `writeLock` into an Observable that runs under
 * `lockUtils`, so the whitelist, device map, cache, sequence counters and pause flag are changed
 * one caller at a time. `request` subscribes for a reply type, writes a sequenced command and
 * waits up to 5000 ms for that device's reply. `startOTA` holds the same lock on its own thread
 * for the whole update: it drops every cached connection, opens a separate OTA connection, then
 * runs start, sliced transfer and CRC check in that order.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.hagallbjarkan.utils.CrcUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaObserver;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZGHBDeviceHandler extends BaseHandler {

    /**
     * Passed as the capacity of `lruCache`, so it bounds how many device connections are cached at
     * once.
     */
    private static final int CACHE_SIZE = 4;

    private static final String TAG = "com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler";

    private final Context context;

    /**
     * Known devices keyed by MAC. Entries are created or updated by `onFilter`, read by `write`,
     * `request` and `startOTA`, and removed when a MAC leaves the whitelist.
     */
    private final TimeCapsuleUtils<String, ZGHBDevice> devices = new TimeCapsuleUtils<>(1000 * 10);

    /**
     * Whitelist checked by `onFilter`. Scan results from any other MAC are rejected.
     */
    private final Set<String> macAddresses = new HashSet<>();

    private final LRUCache<String, HBConnection> lruCache = new LRUCache<>(CACHE_SIZE);

    /**
     * Per-MAC sequence bytes for outgoing commands. An evicted connection's entry is removed, and
     * shutdown clears them all.
     */
    private final SequenceUtils<String> sequenceUtils = new SequenceUtils<>();

    private final LockUtils lockUtils = new LockUtils();

    /**
     * Set by `pause()` and cleared by `start()`. While it is true, `onFilter` rejects everything
     * and `write` and `request` fail fast.
     */
    private boolean isPause = false;

    /**
     * Main-looper handler. OTA completion and failure callbacks are posted through it, but
     * `onProgress` in `stepTwo` is called directly on the OTA thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * True from the start of an OTA connection attempt until `onComplete` or `onFailed` runs.
     */
    private boolean isOTA = false;

    @Keep
    public ZGHBDeviceHandler(List<String> macAddresses, Context context) {
        this.macAddresses.addAll(macAddresses);
        this.context = context;
    }

    /**
     * Turns asynchronous connection events for a cached data connection into a blocking answer for
     * `fetch`, and keeps the device's status and events in step with the link.
     */
    public static class ConnectCallbackImpl implements ConnectCallback {

        private final ResultFuture<Boolean> future = new ResultFuture<>();

        private final ZGHBDevice device;

        private final BaseHandler baseHandler;

        private final LRUCache<String, HBConnection> lruCache;

        public ConnectCallbackImpl(ZGHBDevice device, BaseHandler baseHandler, LRUCache<String, HBConnection> lruCache) {
            this.device = device;
            this.baseHandler = baseHandler;
            this.lruCache = lruCache;
        }

        @Override
        public void onClose() {
            // A close before connecting completes the future with false, so `syncConnect` returns
            // false instead of waiting. The cache entry is dropped so the next `fetch` reconnects.
            future.setValue(false);
            lruCache.remove(device.getMacAddress());
            Log.i(TAG, "onClose");
        }

        @Override
        public void onConnected() {
            future.setValue(true);
            device.setStatus(Status.CONNECTED);
            baseHandler.postEvent(device);
            Log.i(TAG, "onConnected." + device.getMacAddress());
        }

        @Override
        public void onConnecting() {
            Log.i(TAG, "onConnecting..." + device.getMacAddress());
        }

        @Override
        public void onDisconnected() {
            device.setStatus(Status.DISCONNECT);
            baseHandler.postEvent(device);
            Log.i(TAG, "onDisconnected." + device.getMacAddress());
        }

        /**
         * Blocks until `onConnected` or `onClose` completes the future. Any throwable from the
         * wait is logged and treated as a failed connect.
         */
        public boolean syncConnect() {
            try {
                return future.getValue();
            } catch (Throwable throwable) {
                Log.i(TAG, " throwable " + throwable.getMessage());
                return false;
            }
        }
    }

    /**
     * The consumer only runs when the returned Observable is subscribed. `write` and `request`
     * hand it to the caller for that, while the other methods subscribe at once. The consumer then
     * runs inside `lockUtils.writeLock`.
     */
    private <T> Observable<T> writeLock(final Consumer<ObservableEmitter<T>> onObserver) {
        return RxJavaUtils.create(emitter -> lockUtils.writeLock(() -> {
            try {
                onObserver.accept(emitter);
            } finally {
                // Completes the stream whether the consumer returns normally or throws.
                emitter.onComplete();
            }
        }));
    }

    /**
     * Opens an uncached connection that notifies on the OTA characteristic; only `startOTA` uses
     * it. It blocks until `onConnected` (true) or `onClose` (false). A disconnect does not
     * complete the future, and a false result or any exception returns null.
     */
    private HBConnection connect(ZGHBDevice device) {
        ResultFuture<Boolean> resultFuture = new ResultFuture<>();
        HBConnection connection = new HBConnectionImpl();
        connection.setEnableNotifyCharacteristic(Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID);
        connection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onClose() {
                Log.i(TAG, "onClose");
                resultFuture.setValue(false);
            }

            @Override
            public void onConnected() {
                Log.i(TAG, "onConnected");
                resultFuture.setValue(true);
            }

            @Override
            public void onConnecting() {
                Log.i(TAG, "onConnecting");
            }

            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
            }
        });
        try {
            connection.connect(context, true, 2, device.getResult().getDevice());
            if (!resultFuture.getValue()) {
                return null;
            }
            return connection;
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage());
            return null;
        }
    }

    /**
     * Returns the cached connection for the device, or connects a new one. For a cached connection
     * the given `receiveCallback` is not used, so it only matters on a fresh connect.
     */
    private HBConnection fetch(ZGHBDevice device, ReceiveCallback receiveCallback) {
        HBConnection connection = lruCache.fetch(device.getMacAddress());
        if (connection == null) {
            connection = new HBConnectionImpl();
            connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
            connection.setReceiveCallback(receiveCallback);
            ConnectCallbackImpl connectCallback = new ConnectCallbackImpl(device, this, lruCache);
            connection.setConnectCallback(connectCallback);
            // Blocks inside the caller's write lock until the connect callback reports a result.
            connection.connect(context, true, 1, device.getResult().getDevice());
            if (!connectCallback.syncConnect()) {
                // A failed connect is disconnected and never cached, so a later call tries again
                // from scratch.
                connection.disconnect();
                return null;
            }
            // Eviction callback: a still-connected connection first refreshes its device entry,
            // then it is disconnected. Its sequence state is dropped, so the next connection to
            // that MAC starts fresh.
            lruCache.cache(device.getMacAddress(), connection, (key, value) -> {
                if (value.isConnected()) {
                    devices.refresh(key);
                }
                value.disconnect();
                sequenceUtils.removeByteSeq(key);
            });
            return connection;
        }
        return connection;
    }

    @Keep
    public void addMacAddress(final String macAddress) {
        // Only the whitelist changes here. The device appears in `devices` on its next accepted
        // scan result.
        this.<Boolean>writeLock(emitter -> {
            macAddresses.add(macAddress);
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macAddress);
            }
        });
    }

    /**
     * Runs with a 10000 ms period and re-posts every known device. A device without a cached
     * connection is set to OFFLINE here, and stays so until a scan result marks it ONLINE again.
     */
    @PeriodCheck(milliseconds = 10000)
    public void deviceStatusCheck() {
        devices.forEach((s, objectCapsule) -> {
            if (!lruCache.contain(s)) {
                // not connected, so mark it offline
                objectCapsule.getObj().setStatus(Status.OFFLINE);
            }
            postEvent(objectCapsule.getObj());
        });
    }

    public boolean isPause() {
        return isPause;
    }

    @Override
    public void onAdd() {
        Log.i(TAG, toString() + " onAdd ");
    }

    @Override
    public boolean onFilter(byte[] bytes, ScanResult scanResult) {
        // Checked before parsing and locking, so a paused handler rejects results cheaply. A null
        // from `newDevice` means the bytes did not parse as this device type.
        if (isPause()) return false;
        final ZGHBDevice device = ZGHBDevice.newDevice(bytes, scanResult);
        if (device == null) return false;
        // The lambda's boolean becomes the filter result, so any whitelisted device returns true
        // even when it already has a connection.
        return lockUtils.writeTryLock(() -> {
            Log.i(TAG, " device " + device.toString() + " mac " + device.getMacAddress());
            if (!macAddresses.contains(device.getMacAddress()))
                return false;
            // A connected device is skipped, so its CONNECTED status is not overwritten with
            // ONLINE by an advertisement.
            if (!lruCache.contain(device.getMacAddress())) {
                device.setStatus(Status.ONLINE);
                // `putAndUpdate` is given both ways to store the scan: `get()` supplies the new
                // device and `accept` copies it into an existing entry. The stored entry is
                // returned and posted.
                postEvent(devices.putAndUpdate(device.getMacAddress(), new CapsuleConsumer<ZGHBDevice>() {
                    @Override
                    public void accept(ZGHBDevice target) {
                        target.setZGHBDevice(device);
                    }

                    @Override
                    public ZGHBDevice get() {
                        return device;
                    }
                }));
            }
            return true;
        }, true);
    }

    @Override
    public void onRemove() {
        Log.i(TAG, toString() + " onRemove ");
    }

    @Override
    public void onShutdown() {
        // Disconnects every cached connection, then posts every device as OFFLINE before clearing
        // the device map and sequences. The whitelist is kept.
        writeLock(emitter -> {
            lruCache.removeAll((key, value) -> value.disconnect());
            devices.forEachAll((s, objectCapsule) -> {
                objectCapsule.getObj().setStatus(Status.OFFLINE);
                postEvent(objectCapsule.getObj());
            });
            devices.clear();
            sequenceUtils.clear();
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage());
            }

            @Override
            public void onNext(Object o) {
                Log.i(TAG, toString() + " shutdown. ");
            }
        });
    }

    public void pause() {
        writeLock(emitter -> {
            isPause = true;
            // Cached connections are dropped, but `devices` and the whitelist stay, so `start()`
            // can resume with fresh connects.
            lruCache.removeAll((key, value) -> value.disconnect());
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object o) {
                Log.i(TAG, "ZGHBDeviceHandler pause.");
            }
        });
    }

    @Keep
    public void removeMacAddress(final String macAddress) {
        // Removes the MAC from the whitelist, then its device entry, then disconnects and uncaches
        // its connection. After this, `write` and `request` report "Not found device."
        this.<Boolean>writeLock(emitter -> {
            macAddresses.remove(macAddress);
            devices.remove(macAddress);
            HBConnection connection = lruCache.fetch(macAddress);
            if (connection != null) {
                connection.disconnect();
                lruCache.remove(macAddress);
            }
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "remove mac address succeed : " + macAddress);
            }
        });
    }

    /**
     * Same as the full `request` with `autoReply` false.
     */
    @Keep
    public Observable<byte[]> request(String macAddress, final byte command, final byte subscribeType, byte[] data) {
        return request(macAddress, command, subscribeType, data, false);
    }

    /**
     * Writes a command and emits the first reply of `subscribeType` from this device. The write
     * lock is held while waiting, so other locked operations on this handler wait too.
     */
    @Keep
    public Observable<byte[]> request(String macAddress, final byte command, final byte subscribeType,
                               byte[] data, boolean autoReply) {
        return writeLock(emitter -> {
            if (handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }
            Subscriber zghbSubscriber = null;
            ZGHBDevice device = devices.fetch(macAddress);
            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            // May block while connecting. A null means the connection could not be made.
            HBConnection HBConnection = fetch(device, new ZGHBReceiveCallback(device, this));
            if (HBConnection == null) {
                emitter.onError(new RuntimeException("write failed."));
                return;
            }
            try {
                ResultFuture<byte[]> zghbResponseResultFuture = new ResultFuture<>();
                // Subscribers for a type hear replies from every device, so only a reply whose
                // device equals this one completes the future.
                zghbSubscriber = (aByte, bytes, device1) -> {
                    Log.i(TAG, ConvertUtil.byte2HexStr(bytes, bytes.length));
                    if (device1.equals(device)) {
                        zghbResponseResultFuture.setValue(bytes);
                    }
                };
                // Subscribing before the write means a reply that arrives right after the write is
                // not missed.
                subscribe(subscribeType, zghbSubscriber);
                if (!ZGHBWriteUtils.write(sequenceUtils.nextByteSeq(macAddress), command, data,
                        HBConnection, autoReply)) {
                    // A failed write fails the future at once, so `getValue` throws instead of
                    // waiting out the timeout.
                    zghbResponseResultFuture.setThrowable(new RuntimeException("write failed."));
                }
                // A throwable stored in the future, or `getValue` giving up after 5000 ms, goes to
                // the catch and is sent through `onError`.
                byte[] response = zghbResponseResultFuture.getValue(5000);
                emitter.onNext(response);
            } catch (Throwable throwable) {
                emitter.onError(throwable);
            } finally {
                // Always unsubscribes, so a finished or failed request leaves no listener behind.
                if (zghbSubscriber != null)
                    unSubscribe(zghbSubscriber);
            }
        });
    }

    public void start() {
        // Only clears the pause flag. Connections dropped by `pause()` are reopened by the next
        // `write` or `request`.
        writeLock(emitter -> isPause = false).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object o) {
                Log.i(TAG, "ZGHBDeviceHandler start.");
            }
        });
    }

    /**
     * Runs on a new thread and holds the write lock for the whole update, so no other locked
     * operation runs meanwhile. All cached connections are disconnected first, then the OTA link
     * is opened. A failed step disconnects it and reports the matching `OTAException` on the main
     * thread. Any throwable, such as a timed-out wait, is reported as DISCONNECT.
     */
    public void startOTA(String macAddress, byte[] data, OTACallback otaCallback) {
        new Thread(() -> {
            lockUtils.writeLock(() -> {
                ZGHBDevice device = devices.fetch(macAddress);
                if (device == null) {
                    mHandler.post(() -> otaCallback.onFailed(new RuntimeException("Not found device.")));
                    return;
                }
                isOTA = true;
                lruCache.removeAll(((key, value) -> value.disconnect()));
                HBConnection HBConnection = connect(device);
                if (HBConnection == null) {
                    Log.i(TAG, "hbConnection");
                    mHandler.post(() -> otaCallback.onFailed(OTAException.DISCONNECT));
                    return;
                }
                try {
                    ZGOTAReceiveCallback zgotaReceiveCallback = new ZGOTAReceiveCallback();
                    // One callback serves all three steps. Each step installs its own future
                    // through `setResultFuture` before writing.
                    HBConnection.setReceiveCallback(zgotaReceiveCallback);
                    Log.i(TAG, " start step one ");
                    if (!stepOne(zgotaReceiveCallback, HBConnection)) {
                        onFailed(HBConnection, otaCallback, OTAException.STEP_ONE_FAILED);
                        Log.i(TAG, "step one failed");
                        return;
                    }
                    Log.i(TAG, " start step two ");
                    if (!stepTwo(zgotaReceiveCallback, HBConnection, otaCallback, data)) {
                        Log.i(TAG, "step two failed");
                        onFailed(HBConnection, otaCallback, OTAException.STEP_TWO_FAILED);
                        return;
                    }
                    Log.i(TAG, " start step three ");
                    if (!stepThree(zgotaReceiveCallback, HBConnection, data)) {
                        onFailed(HBConnection, otaCallback, OTAException.STEP_THREE_FAILED);
                        Log.i(TAG, "step three failed");
                        return;
                    }
                    onComplete(HBConnection, otaCallback);
                } catch (Throwable throwable) {
                    Log.i(TAG, throwable.getMessage());
                    onFailed(HBConnection, otaCallback, OTAException.DISCONNECT);
                }
            });
        }).start();
    }

    @Keep
    public void updateMacList(final List<String> syncMacList) {
        this.<Boolean>writeLock(emitter -> {
            // `compareList` is given a List snapshot of the set, and the add and remove callbacks
            // then change the set itself.
            List<String> macList = new ArrayList<>(macAddresses.size());
            macList.addAll(macAddresses);
            CompareUtils.compareList(macList, syncMacList)
                    .filter(String::equals)
                    .newList(s -> {
                        macAddresses.add(s);
                        Log.i("updateMacList", toString() + " new mac " + s);
                    })
                    .remove(s -> {
                                macAddresses.remove(s);
                                devices.remove(s);
                                HBConnection connection = lruCache.fetch(s);
                                if (connection != null) {
                                    connection.disconnect();
                                    lruCache.remove(s);
                                }
                                Log.i("updateMacList", toString() + " remove mac " + s);
                            }
                    )
                    .execute();
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + syncMacList.toString());
            }
        });
    }

    @Keep
    public Observable<Boolean> write(final String macAddress, final byte command, byte[] data) {
        return write(macAddress, command, data, false);
    }

    /**
     * Same guards and connection lookup as `request`, but it emits only whether the write
     * succeeded and does not wait for a reply.
     */
    @Keep
    public Observable<Boolean> write(final String macAddress, final byte command, byte[] data, boolean autoReply) {
        return writeLock(emitter -> {
            if (handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }
            ZGHBDevice device = devices.fetch(macAddress);
            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            HBConnection hbConnection = fetch(device, new ZGHBReceiveCallback(device, this));
            if (hbConnection == null) {
                emitter.onError(new RuntimeException("write failed."));
                return;
            }
            // Each call advances the MAC's sequence byte before the command is framed and written.
            emitter.onNext(ZGHBWriteUtils.write(sequenceUtils.nextByteSeq(macAddress), command, data, hbConnection, autoReply));
        });
    }

    /**
     * `onComplete` and `onFailed` both close the OTA connection, post the outcome to the main
     * thread and clear `isOTA`.
     */
    private void onComplete(HBConnection connection, OTACallback otaCallback) {
        connection.disconnect();
        mHandler.post(otaCallback::onComplete);
        isOTA = false;
    }

    private void onFailed(HBConnection connection, OTACallback otaCallback, OTAException otaException) {
        connection.disconnect();
        mHandler.post(() -> otaCallback.onFailed(otaException));
        isOTA = false;
    }

    /**
     * Sends OTA command 1 with no payload and waits up to 5000 ms for an OK response. A throwable
     * from the wait reaches `startOTA`'s catch.
     */
    private boolean stepOne(ZGOTAReceiveCallback zgotaReceiveCallback, HBConnection connection) {
        ResultFuture<OTAResponse> step = new ResultFuture<>();
        zgotaReceiveCallback.setResultFuture(step);
        if (!ZGHBWriteUtils.writeOTA(1, null, connection)) return false;
        OTAResponse command1 = step.getValue(5000);
        return command1.isOk();
    }

    /**
     * Sends the CRC of the whole image, computed with a start value of 0 and converted by
     * `ByteUtil.toBytes`, as OTA command 3, then waits up to 5000 ms for an OK.
     */
    private boolean stepThree(ZGOTAReceiveCallback zgotaReceiveCallback, HBConnection connection, byte[] hexData) {
        ResultFuture<OTAResponse> step = new ResultFuture<>();
        zgotaReceiveCallback.setResultFuture(step);
        int crc = CrcUtils.generateCRC(hexData, 0);
        byte[] data = ByteUtil.toBytes(crc);
        Log.i(TAG, " crc " + crc + " crc hex " + ConvertUtil.byte2HexStr(data, data.length));
        if (!ZGHBWriteUtils.writeOTA(3, data, connection)) {
            return false;
        }
        OTAResponse response = step.getValue(5000);
        Log.i(TAG, " response " + response.toString());
        return response.isOk();
    }

    /**
     * Sends the image in MTU-sized slices, each prefixed with a 2-byte big-endian sequence number.
     * The device's acknowledged sequence picks the next slice, and the loop ends once the last
     * slice is acknowledged. For example, MTU 23 gives 19-byte slices, so a 100-byte image needs 6
     * slices and factor 16.67. Slice 5 holds 100 - 95 = 5 bytes in a 7-byte payload.
     */
    private boolean stepTwo(ZGOTAReceiveCallback zgotaReceiveCallback, HBConnection connection,
                            OTACallback otaCallback, byte[] hexData) {
        int sliceLength = connection.getMtu() - 4;
        final int maxSeq = (hexData.length % sliceLength == 0) ? (hexData.length / sliceLength) : (hexData.length / sliceLength + 1);
        final float factor = 100F / (float) maxSeq;
        Log.i(TAG, "maxSeg " + maxSeq + " factor " + factor);
        int seq = 0;
        int recSeq;
        try {
            do {
                byte[] payload;
                // The final slice is shorter unless the image length is a multiple of
                // `sliceLength`.
                if (seq == maxSeq - 1) {
                    // last one
                    payload = new byte[hexData.length - seq * sliceLength + 2];
                    int length = hexData.length - seq * sliceLength;
                    Log.i(TAG, "last length " + length);
                    System.arraycopy(hexData, seq * sliceLength, payload, 2, length);
                } else {
                    payload = new byte[sliceLength + 2];
                    System.arraycopy(hexData, seq * sliceLength, payload, 2, sliceLength);
                }
                // high
                payload[0] = (byte) ((seq & 0xFF00) >> (8) & 0xFF);
                payload[1] = (byte) (seq & 0xff);
                // retry 10 times.
                OTAResponse response = null;
                int retryTime = 0;
                // Up to 10 attempts send the same payload. Setting `retryTime` to 10 exits after a
                // reply, a RuntimeException from the 3000 ms wait counts as a retry, and a failed
                // write ends the transfer without retrying.
                while (retryTime < 10) {
                    try {
                        ResultFuture<OTAResponse> step = new ResultFuture<>();
                        zgotaReceiveCallback.setResultFuture(step);
                        Log.i(TAG, " b " + ConvertUtil.byte2HexStr(payload, payload.length));
                        if (!ZGHBWriteUtils.writeOTA(2, payload, connection)) {
                            return false;
                        }
                        response = step.getValue(3000);
                        retryTime = 10;
                    } catch (final RuntimeException throwable) {
                        retryTime++;
                        Log.e(TAG, "time out retry");
                    }
                }
                if (response == null)
                    return false;
                // 回复数据
                byte[] responsePayload = response.getPayload();
                // The first two payload bytes carry the acknowledged sequence, high byte first.
                int highSize = (responsePayload[0] & 0xff) << 8;
                recSeq = (highSize | (responsePayload[1] & 0xff));
                // Progress is `recSeq * factor`, so the last acknowledgement reports (maxSeq - 1)
                // * factor, for example 83 for 6 slices.
                otaCallback.onProgress((int) (recSeq * factor));
                Log.i(TAG, "recSeq " + recSeq);
                // continue after the sequence the device acknowledged
                seq = recSeq + 1;
            } while (recSeq != maxSeq - 1);
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage());
            return false;
        }
    }
}
