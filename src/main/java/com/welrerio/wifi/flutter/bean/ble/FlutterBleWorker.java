/*
 * Coordinates Bluetooth discovery, provisioning, control, OTA updates and manual GATT connections
 * for two device kinds, entity type "BLE" (connectable) and "BROADCAST_BLUE" (non-connect), by
 * registering handlers on one DisBoard. syncData splits the app's device list into two MAC lists,
 * and the same list objects are shared with the control and provision handlers, so refilling them
 * in place updates every holder. A DisBoardState field, published through LiveData, gates writes
 * and device-update delivery. The expected order is initWorker, then syncData and startWork or
 * startControlHandle, then scans, writes and requests; destroyWorker tears the board down.
 * connectDevice and disconnectBleDevice read private fields of the handler and connection classes
 * by reflection.
 */
package com.welrerio.wifi.flutter.bean.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import common.utils.hex.HexUtil;

import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.nonconnect.ZGNonConnectHBHandler;
import com.welrerio.hagallbjarkan.handler.nonconnect.ZGNonConnectHBProvisionHandler;
import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceProvisionHandler;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBReceiveCallback;
import com.welrerio.hagallbjarkan.utils.BiConsumer;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.BleAppConfigMessages;

import io.reactivex.rxjava3.core.Observer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FlutterBleWorker {

    private static final String TAG = "FlutterBleWorker";
    /**
     * When StopHandlerParams.getWithAction() equals this value, stopControlHandle also pauses the
     * whole DisBoard and not only the control handlers.
     */
    private static final String STOP_DIS_BOARD = "stopDisBoard";

    /**
     * Set by initWorker and cleared by destroyWorker; startWork and pauseWork do nothing while it
     * is null.
     */
    private Context context;
    /**
     * Null before initWorker and after destroyWorker. startScan, write, request, provisionDevice,
     * startOTA, connectDevice and disconnectBleDevice dereference it without a null check, so they
     * rely on initWorker having run.
     */
    private DisBoard disBoard;
    /**
     * Copied from the newest app data in syncData; its intValue is the only network id handed to
     * the non-connect control handler.
     */
    private Long broadcastBluetoothNetwork;
    /**
     * Only Start lets onDeviceUpdate publish updates and lets write send anything.
     */
    private DisBoardState disBoardState = DisBoardState.Idle;

    /**
     * Lifecycle states set through moveToState; Destroy also makes startOTA throw.
     */
    public enum DisBoardState {
        Idle,
        /**
         * 开始
         */
        Start,

        /**
         * 暂停
         */
        Pause,

        /**
         * 销毁
         */
        Destroy
    }

    /**
     * One command shape serves both transports: "BLE" uses cmdId, resultId and data, while
     * "BROADCAST_BLUE" uses networkId, meshAddress, opcode and data. cmdId and opcode are cast to
     * byte when sent, so only the low 8 bits survive, e.g. 0x10C is sent as 0x0C.
     */
    public static class Command {
        public int cmdId;
        public byte resultId;
        public byte[] data;


        public int opcode;
        public int networkId;
        public int meshAddress;
    }

    /**
     * These list instances are passed by reference to handler constructors; syncData clears and
     * refills them rather than replacing them, so handlers built earlier keep pointing at the
     * current contents.
     */
    private final List<String> hbDeviceMacs = new ArrayList<>();
    private final List<String> nonConnectDeviceMacs = new ArrayList<>();

    /**
     * Creates the control handler for connectable devices and registers this worker for its
     * events. The 0xC subscription decodes the bytes as UTF-8 JSON into Result<String>. A non-null
     * payload is a hex string, which becomes the device's state bytes before the device is pushed
     * through onDeviceUpdate.
     */
    private void initHBDeviceControlHandler() {
        ZGHBDeviceHandler controlHandler = new ZGHBDeviceHandler(hbDeviceMacs, context);
        controlHandler.addEvent(this);
        controlHandler.subscribe(0xC, (pack, data, t) -> {
            TypeToken<Result<String>> typeToken = new TypeToken<Result<String>>() {
            };
            Result<String> result = (Result<String>) JsonConverter.getInstance().fromJson(new String(data, StandardCharsets.UTF_8), typeToken.getType());
            String stateStr = result.getPayload();
            if (stateStr != null) {
                ((ZGHBDevice) t).setState(HexUtil.hexToBytes(stateStr));
                onDeviceUpdate(t);
            }
        });
        disBoard.addHandler(controlHandler);
    }

    /**
     * Builds the non-connect handler with a fixed one-element network list.
     * broadcastBluetoothNetwork must be non-null here or intValue throws; syncData only calls this
     * when needEnabled holds.
     */
    private void initNonConnectDeviceControlHandler() {
        ZGNonConnectHBHandler handler = new ZGNonConnectHBHandler(context, Collections.singletonList(broadcastBluetoothNetwork.intValue()), nonConnectDeviceMacs);
        handler.addEvent(this);
        disBoard.addHandler(handler);
    }

    /**
     * Emits updated devices while the state is Start. postValue may be called from any thread, and
     * if several values are posted before the main thread runs, only the last is delivered.
     */
    public final androidx.lifecycle.MutableLiveData<BaseDevice> updateDevice = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Receives EventBus events on the main thread and is also called directly from the 0xC
     * subscription; updates arriving in any state but Start are dropped.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onDeviceUpdate(BaseDevice device) {
        if (disBoardState != DisBoardState.Start) {
            return;
        }
        updateDevice.postValue(device);
    }

    /**
     * The field changes at once, but observers of disBoardStateLiveData see the posted value
     * later, and quick successive moves may show them only the last state.
     */
    private void moveToState(DisBoardState state) {
        this.disBoardState = state;
        disBoardStateLiveData.postValue(disBoardState);
    }

    /**
     * The context is always replaced, but the DisBoard is created only once, so a repeated call
     * keeps the existing board and its handlers. No handlers are added here; syncData and
     * startScan add them.
     */
    public synchronized void initWorker(Context context) {
        this.context = context;
        if (disBoard == null) {
            moveToState(DisBoardState.Idle);
            disBoard = new DisBoard();
        }
    }

    /**
     * Throws if a board exists without a context, because shutdown needs it. The board is shut
     * down first, then each handler type is removed using whatever summon returns, and finally the
     * board reference is dropped.
     */
    public synchronized void destroyWorker() {
        if (disBoard != null && context == null) {
            throw new RuntimeException("context is null");
        }
        // The state becomes Destroy even when there is no board, so later write calls report false
        // and startOTA throws.
        moveToState(DisBoardState.Destroy);
        if (disBoard != null) {
            disBoard.shutdown(context);
            disBoard.removeHandler(disBoard.summon(ZGNonConnectHBProvisionHandler.class));
            disBoard.removeHandler(disBoard.summon(ZGHBDeviceProvisionHandler.class));
            disBoard.removeHandler(disBoard.summon(ZGNonConnectHBHandler.class));
            disBoard.removeHandler(disBoard.summon(ZGHBDeviceHandler.class));
            disBoard = null;
        }
        context = null;
    }

    /**
     * Lazily adds the provision handler for the given entity type. Any other type, including null,
     * recurses once for each known type. The tag is registered for events only when a handler is
     * first created, so a different tag passed later is not registered.
     */
    private void checkInitProvisions(String entityType, Object tag) {
        if ("BLE".equals(entityType)) {
            ZGHBDeviceProvisionHandler handler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
            if (handler == null) {
                handler = new ZGHBDeviceProvisionHandler(hbDeviceMacs);
                handler.addEvent(tag);
                disBoard.addHandler(handler);
            }
        } else if ("BROADCAST_BLUE".equals(entityType)) {
            ZGNonConnectHBProvisionHandler handler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
            if (handler == null) {
                handler = new ZGNonConnectHBProvisionHandler(nonConnectDeviceMacs);
                handler.addEvent(tag);
                disBoard.addHandler(handler);
            }
        } else {
            checkInitProvisions("BLE", tag);
            checkInitProvisions("BROADCAST_BLUE", tag);
        }
    }

    /**
     * For "BLE" it stops the broadcast scan and starts the BLE scan, and for "BROADCAST_BLUE" it
     * does the reverse. Any other type starts both, and each handler's callback reports its own
     * type string. It always returns true.
     */
    public synchronized boolean startScan(int duration, String entityType, Object tag, androidx.core.util.Consumer<String> callback) {
        checkInitProvisions(entityType, tag);
        ProvisionHandler bleProvisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
        ProvisionHandler broadcastBlueProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
        if ("BLE".equals(entityType)) {
            if (broadcastBlueProvisionHandler != null) {
                broadcastBlueProvisionHandler.stop();
            }
            // The handler is non-null here because checkInitProvisions has just ensured it exists.
            bleProvisionHandler.start(duration, v -> callback.accept("BLE"));
        } else if ("BROADCAST_BLUE".equals(entityType)) {
            if (bleProvisionHandler != null) {
                bleProvisionHandler.stop();
            }
            broadcastBlueProvisionHandler.start(duration, v -> callback.accept("BROADCAST_BLUE"));
        } else {
            bleProvisionHandler.start(duration, v -> callback.accept("BLE"));
            broadcastBlueProvisionHandler.start(duration, v -> callback.accept("BROADCAST_BLUE"));
        }
        return true;
    }

    /**
     * Returns quietly when there is no board, and stops each provision handler that is registered.
     */
    public void stopScan() {
        if (disBoard == null) {
            return;
        }
        ProvisionHandler bleProvisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
        if (bleProvisionHandler != null) {
            bleProvisionHandler.stop();
        }
        ProvisionHandler broadcastBlueProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
        if (broadcastBlueProvisionHandler != null) {
            broadcastBlueProvisionHandler.stop();
        }
    }

    /**
     * Rebuilds both MAC lists from newest and skips devices of other entity types. The lists are
     * refilled even without a board, so handlers created later start with current MACs. A BLE
     * control handler is created only if some BLE MAC exists.
     */
    public void syncData(FlutterAppData old, FlutterAppData newest) {
        nonConnectDeviceMacs.clear();
        hbDeviceMacs.clear();

        for (FlutterAppData.FlutterDevice device : newest.getDevices()) {
            if (Objects.equals(device.getEntityType(), "BLE")) {
                hbDeviceMacs.add(device.getMac());
            } else if (Objects.equals(device.getEntityType(), "BROADCAST_BLUE")) {
                nonConnectDeviceMacs.add(device.getMac());
            }
        }

        if (disBoard == null) {
            return;
        }
        ZGHBDeviceHandler controlHandler = disBoard.summon(ZGHBDeviceHandler.class);
        if (controlHandler != null) {
            controlHandler.updateMacList(hbDeviceMacs);
        } else if (!hbDeviceMacs.isEmpty()) {
            initHBDeviceControlHandler();
        }

        ZGNonConnectHBHandler nonConnectHandler = disBoard.summon(ZGNonConnectHBHandler.class);
        // A null old snapshot counts as a previous network of null, so the first sync that carries
        // a network id is treated as a change.
        Long broadcastNetworkAddress = old == null ? null : old.getBroadcastBluetoothNetwork();
        broadcastBluetoothNetwork = newest.getBroadcastBluetoothNetwork();
        boolean needEnabled = !nonConnectDeviceMacs.isEmpty() && broadcastBluetoothNetwork != null;
        // The network list of a non-connect handler is fixed when it is built, so a changed id
        // forces removal and optional rebuild. Example: old 5, new 7, two broadcast MACs: the old
        // handler is removed and a new one built for [7]. Old 5, new null: removed, none built.
        if (!Objects.equals(broadcastNetworkAddress, broadcastBluetoothNetwork)) {
            if (nonConnectHandler != null) {
                disBoard.removeHandler(nonConnectHandler);
            }
            if (needEnabled) {
                initNonConnectDeviceControlHandler();
            }
        } else if (nonConnectHandler == null && needEnabled) {
            initNonConnectDeviceControlHandler();
        } else if (nonConnectHandler != null) {
            nonConnectHandler.updateMacList(nonConnectDeviceMacs);
        }

        // Provision handlers, if registered, get the refreshed lists so scans match the current
        // devices.
        ZGHBDeviceProvisionHandler bleProvisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
        if (bleProvisionHandler != null) {
            bleProvisionHandler.updateMacList(hbDeviceMacs);
        }
        ZGNonConnectHBProvisionHandler broadcastBluetoothProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
        if (broadcastBluetoothProvisionHandler != null) {
            broadcastBluetoothProvisionHandler.updateMacList(nonConnectDeviceMacs);
        }
    }

    /**
     * The state is set to Pause before shutdown. Handlers stay registered, so startWork can bring
     * the same board back.
     */
    public void pauseWork() {
        if (disBoard == null || context == null) {
            return;
        }
        moveToState(DisBoardState.Pause);
        disBoard.shutdown(context);
    }

    /**
     * Restarts the board, then restarts the control handlers only if the last call between
     * startControlHandle and stopControlHandle was a start.
     */
    public void resumeWork() {
        startWork();
        if (isStartControlHandler) {
            startControlHandle();
        }
    }

    /**
     * Does nothing without a board or context; errors reported by the board's start are printed.
     */
    public void startWork() {
        if (disBoard == null || context == null) {
            return;
        }
        moveToState(DisBoardState.Start);
        disBoard.start(context, Throwable::printStackTrace);
    }

    /**
     * Set by startControlHandle, cleared by stopControlHandle, and read by resumeWork to decide
     * whether the handlers must run again.
     */
    private boolean isStartControlHandler = false;

    /**
     * Pauses each control handler that exists; params must be non-null. With action STOP_DIS_BOARD
     * the board itself is paused too.
     */
    public void stopControlHandle(BleAppConfigMessages.StopHandlerParams params) {
        if (disBoard == null) {
            return;
        }
        isStartControlHandler = false;

        ZGNonConnectHBHandler handler = disBoard.summon(ZGNonConnectHBHandler.class);
        if (handler != null) {
            handler.pause();
        }
        ZGHBDeviceHandler hbHandler = disBoard.summon(ZGHBDeviceHandler.class);
        if (hbHandler != null) {
            hbHandler.pause();
        }

        if (Objects.equals(params.getWithAction(), STOP_DIS_BOARD)) {
            pauseWork();
        }
    }

    /**
     * Starts the board first if it is not already in Start, then starts each registered control
     * handler. Handlers that syncData adds later are not started by this call.
     */
    public void startControlHandle() {
        if (disBoard == null) {
            return;
        }
        if (disBoardState != DisBoardState.Start) {
            startWork();
        }
        isStartControlHandler = true;

        ZGNonConnectHBHandler handler = disBoard.summon(ZGNonConnectHBHandler.class);
        if (handler != null) {
            handler.start();
        }
        ZGHBDeviceHandler hbHandler = disBoard.summon(ZGHBDeviceHandler.class);
        if (hbHandler != null) {
            hbHandler.start();
        }
    }

    /**
     * Publishes each state passed to moveToState, plus the initial Idle state.
     */
    public final androidx.lifecycle.MutableLiveData<DisBoardState> disBoardStateLiveData = new androidx.lifecycle.MutableLiveData<>();

    {
        disBoardStateLiveData.postValue(disBoardState);
    }

    public void write(String entityType, String entityId, Command command, Observer<Boolean> sink) {
        // Same as the full overload with lock set to false.
        write(entityType, entityId, command, false, sink);
    }

    /**
     * Reports false without sending unless the state is Start. BLE writes go through the control
     * handler, and errors are printed and turned into false. Broadcast writes report true at once,
     * whatever happens to delivery. Unknown types report false.
     */
    public void write(String entityType, String entityId, Command command, boolean lock, Observer<Boolean> sink) {
        if (disBoardState != DisBoardState.Start) {
            sink.onNext(false);
            sink.onComplete();
            return;
        }

        if (Objects.equals("BLE", entityType)) {
            // The handler comes straight from summon, so syncData must have created it by finding
            // BLE MACs.
            ZGHBDeviceHandler controlHandler = disBoard.summon(ZGHBDeviceHandler.class);
            controlHandler.write(entityId, (byte) command.cmdId, command.data, lock)
                    .doOnError(Throwable::printStackTrace)
                    .onErrorReturnItem(Boolean.FALSE)
                    .subscribe(sink);
        } else if (Objects.equals("BROADCAST_BLUE", entityType)) {
            disBoard.summon(ZGNonConnectHBHandler.class).write(command.networkId, entityId, command.meshAddress, (byte) command.opcode, command.data);
            sink.onNext(true);
            sink.onComplete();
        } else {
            sink.onNext(false);
            sink.onComplete();
        }
    }

    public void request(String entityType, String entityId, Command command, Observer<byte[]> sink) {
        // Same as the full overload with lock set to false.
        request(entityType, entityId, command, false, sink);
    }

    /**
     * Unlike write, there is no state check. BLE requests emit the response bytes, or an empty
     * array on error. Broadcast requests send the command and emit an empty array because no reply
     * is read, so an empty array stands for both a failure and no reply.
     */
    public void request(String entityType, String entityId, Command command, boolean lock, Observer<byte[]> sink) {
        if (Objects.equals("BLE", entityType)) {
            ZGHBDeviceHandler controlHandler = disBoard.summon(ZGHBDeviceHandler.class);
            controlHandler.request(entityId, (byte) command.cmdId, command.resultId, command.data, lock)
                    .doOnError(Throwable::printStackTrace)
                    .onErrorReturnItem(new byte[0])
                    .subscribe(sink);
        } else if (Objects.equals("BROADCAST_BLUE", entityType)) {
            disBoard.summon(ZGNonConnectHBHandler.class).write(command.networkId, entityId, command.meshAddress, (byte) command.opcode, command.data);
            sink.onNext(new byte[0]);
            sink.onComplete();
        } else {
            sink.onNext(new byte[0]);
            sink.onComplete();
        }
    }

    /**
     * Chooses the provision handler by the device's runtime class, so that handler must already
     * exist, as startScan ensures. For non-connect devices data must map "networkId" to an
     * Integer, because the cast to int unboxes and a Long would throw ClassCastException. Other
     * device classes throw.
     */
    public <T> void provisionDevice(BaseDevice device, Map data, Observer<T> sink) {
        io.reactivex.rxjava3.core.Observable provisionWorker;
        if (device instanceof ZGHBDevice) {
            ZGHBDeviceProvisionHandler bleProvisionHandler = disBoard.summon(ZGHBDeviceProvisionHandler.class);
            // App.getContext() is used here instead of the worker's own context.
            provisionWorker = bleProvisionHandler.provisionDevice(App.getContext(), (ZGHBDevice) device);
        } else if (device instanceof NonConnectHBDevice) {
            int networkId = (int) data.get("networkId");
            ZGNonConnectHBProvisionHandler bleProvisionHandler = disBoard.summon(ZGNonConnectHBProvisionHandler.class);
            provisionWorker = bleProvisionHandler.provisionDevice(App.getContext(), networkId, (NonConnectHBDevice) device);
        } else {
            throw new RuntimeException("unKnown device : " + device.getMacAddress());
        }
        provisionWorker.subscribe(sink);
    }

    public void startOTA(String deviceMac, byte[] firmware, OTACallback callback) {
        // Only the Destroy state is rejected; the BLE control handler is then used directly.
        if (disBoardState == DisBoardState.Destroy) {
            throw new RuntimeException("disBoard already destroy!");
        }
        ZGHBDeviceHandler zgHbDeviceHandler = disBoard.summon(ZGHBDeviceHandler.class);
        zgHbDeviceHandler.startOTA(deviceMac, firmware, callback);
    }

    //////////////// 建立Gatt连接 //////////////////////

    public void connectDevice(ZGHBDevice device, androidx.arch.core.util.Function<Boolean, Void> callback) {
        // Reads the handler's private lruCache by reflection. If it already holds a connected
        // connection for this MAC, it reports true at once. Otherwise it builds a new connection
        // with a wrapping callback, connects it and stores it in the cache.
        ZGHBDeviceHandler zgHbDeviceHandler = disBoard.summon(ZGHBDeviceHandler.class);
        // 获取当前连接池
        LRUCache<String, HBConnection> oldLruCache = null;
        try {
            java.lang.reflect.Field lruCacheField = zgHbDeviceHandler.getClass().getDeclaredField("lruCache");
            lruCacheField.setAccessible(true);
            oldLruCache = (LRUCache<String, HBConnection>) lruCacheField.get(zgHbDeviceHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 复写ConnectCallback
        com.welrerio.hagallbjarkan.gatt.ConnectCallback subConnectCallback = new com.welrerio.hagallbjarkan.gatt.ConnectCallback() {
            // handleCallback is the handler's own callback, built on the first event so each event
            // is forwarded to it. resultCallback is cleared after the first onConnected or
            // onClose, so the caller is answered at most once.
            ZGHBDeviceHandler.ConnectCallbackImpl handleCallback;
            androidx.arch.core.util.Function<Boolean, Void> resultCallback = callback;
            LRUCache<String, HBConnection> lruCache;

            // Reads lruCache again at the first event; if reflection fails, handleCallback stays
            // null and events are only logged and answered.
            private void initHandleCallback() {
                if (handleCallback != null) {
                    return;
                }
                try {
                    java.lang.reflect.Field lruCacheField = zgHbDeviceHandler.getClass().getDeclaredField("lruCache");
                    lruCacheField.setAccessible(true);
                    lruCache = (LRUCache<String, HBConnection>) lruCacheField.get(zgHbDeviceHandler);
                    handleCallback = new ZGHBDeviceHandler.ConnectCallbackImpl(device, zgHbDeviceHandler, lruCache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Forwards the close, then answers false if the caller is still waiting.
            @Override
            public void onClose() {
                Log.i(TAG, device.getMacAddress() + " onClose");
                initHandleCallback();
                if (handleCallback != null) {
                    handleCallback.onClose();
                }
                if (resultCallback != null) {
                    resultCallback.apply(Boolean.FALSE);
                    resultCallback = null;
                }
            }

            // Before forwarding, refreshes this MAC's entry in the handler's private devices and
            // removes any stored byte sequence for it in sequenceUtils, then answers true.
            @Override
            public void onConnected() {
                Log.i(TAG, device.getMacAddress() + " onConnected");
                try {
                    java.lang.reflect.Field devicesField = zgHbDeviceHandler.getClass().getDeclaredField("devices");
                    devicesField.setAccessible(true);
                    TimeCapsuleUtils devices = (TimeCapsuleUtils) devicesField.get(zgHbDeviceHandler);
                    if (devices != null) {
                        devices.refresh(device.getMacAddress());
                    }
                    java.lang.reflect.Field sequenceUtilsField = zgHbDeviceHandler.getClass().getDeclaredField("sequenceUtils");
                    sequenceUtilsField.setAccessible(true);
                    SequenceUtils sequenceUtils = (SequenceUtils) sequenceUtilsField.get(zgHbDeviceHandler);
                    if (sequenceUtils != null) {
                        sequenceUtils.removeByteSeq(device.getMacAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                initHandleCallback();
                if (handleCallback != null) {
                    handleCallback.onConnected();
                }
                if (resultCallback != null) {
                    resultCallback.apply(Boolean.TRUE);
                    resultCallback = null;
                }
            }

            // Only forwarded; the caller gets no answer for this event.
            @Override
            public void onConnecting() {
                initHandleCallback();
                if (handleCallback != null) {
                    handleCallback.onConnecting();
                }
            }

            // Forwarded without answering the caller; a waiting caller is answered by onClose or
            // onConnected.
            @Override
            public void onDisconnected() {
                Log.i(TAG, device.getMacAddress() + " onDisconnected");
                initHandleCallback();
                if (handleCallback != null) {
                    handleCallback.onDisconnected();
                }
            }
        };

        // Reuses a live cached connection rather than opening a second one to the same MAC.
        if (oldLruCache != null) {
            HBConnection connection = oldLruCache.fetch(device.getMacAddress());
            if (connection != null && connection.isConnected()) {
                callback.apply(true);
                return;
            }
        }

        HBConnection connection = new HBConnectionImpl();
        // Enables notifications on the service's read characteristic, and routes incoming data to
        // the same receive callback type the handler uses for this device.
        connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
        connection.setReceiveCallback(new ZGHBReceiveCallback(device, zgHbDeviceHandler));
        connection.setConnectCallback(subConnectCallback);
        // Connects with the worker's context and the scanned BluetoothDevice held in the device's
        // scan result.
        connection.connect(context, true, 1, device.getResult().getDevice());
        // When reflection failed, the new connection is not cached, so disconnectBleDevice cannot
        // find it later.
        if (oldLruCache != null) {
            // When the cache evicts this entry, the connection is disconnected.
            oldLruCache.cache(device.getMacAddress(), connection, (BiConsumer<String, HBConnection>) (s, hbConnection) -> {
                hbConnection.disconnect();
            });
        }
    }

    @SuppressLint("MissingPermission")
    public void disconnectBleDevice(String entityId) {
        ZGHBDeviceHandler hbDeviceHandler = disBoard.summon(ZGHBDeviceHandler.class);
        if (hbDeviceHandler == null) {
            return;
        }

        // Any reflection failure, or a null lruCache, is caught and printed, leaving the
        // connection as it was.
        try {
            java.lang.reflect.Field hbConnectionField = hbDeviceHandler.getClass().getDeclaredField("lruCache");
            hbConnectionField.setAccessible(true);
            LRUCache<String, HBConnection> lruCache = (LRUCache<String, HBConnection>) hbConnectionField.get(hbDeviceHandler);
            HBConnection connection = lruCache.fetch(entityId);
            if (connection != null) {
                java.lang.reflect.Field f_mGatt = ((HBConnectionImpl) connection).getClass().getDeclaredField("mGatt");
                f_mGatt.setAccessible(true);
                BluetoothGatt gatt = (BluetoothGatt) f_mGatt.get(connection);
                // mGatt may be null if the connection never got a GATT object, so only the
                // callbacks and disconnect() run then.
                if (gatt != null) {
                    gatt.disconnect();
                }
                // 孤注一掷，强制关闭
                java.lang.reflect.Field f_mConnectCallback = ((HBConnectionImpl) connection).getClass().getDeclaredField("mConnectCallback");
                f_mConnectCallback.setAccessible(true);
                com.welrerio.hagallbjarkan.gatt.ConnectCallback callback = (com.welrerio.hagallbjarkan.gatt.ConnectCallback) f_mConnectCallback.get(connection);
                if (callback != null) {
                    callback.onDisconnected();
                    callback.onClose();
                }
                // The entry stays in lruCache; only its callback is cleared before disconnect().
                connection.setConnectCallback(null);
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
