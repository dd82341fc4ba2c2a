/*
 * Keeps one registry of devices keyed by MAC address, fed from three sources: LAN discovery
 * through DeviceDiscover, BLE scanning of devices stored as BLE, and the bound-device list fetched
 * from the server after login. For each Wi-Fi device it owns a BaseDeviceClient whose shared
 * callback tracks connection state, queues retries on a Handler and routes incoming bytes to
 * DataDispatcher. State changes go to java.util.Observable observers as a NotifyChangedType and to
 * LedWifiAppApiManager, and widget records are refreshed on an IO thread. Callers get the instance
 * through createConnectionManager and then getCurrent. startLoadDevices resets everything through
 * Close before registering a connectivity receiver and starting remote loading and both
 * discoveries, with lockObject_list guarding the shared maps in the connect, discovery, close and
 * send paths.
 */
package com.welrerio.wifi.COMM;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.PIX01.blev2.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.COMM.ClientHub.DataDispatcher;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.ble.BleDeviceManager;
import com.welrerio.wifi.COMM.ble.discover.BleScanController;
import com.welrerio.wifi.COMM.mqtt.MqttClientProxy;
import com.welrerio.wifi.COMM.mqtt.MqttDeviceManager;
import com.welrerio.wifi.COMM.mqtt.lifecycle.LifecycleComponent;
import com.welrerio.wifi.COMM.mqtt.lifecycle.UseCaseRegistry;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttControlUseCase;
import com.welrerio.wifi.COMM.transport.TransportFactory;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Data.model.DeviceRecord;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.LwlEventBus.SceneChangeEvent;
import com.welrerio.wifi.LwlEventBus.Subscribe;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.database.WidgetConfigurationDao;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.flutter.bean.ble.BleAppConnectionManager;
import com.welrerio.wifi.flutter.plugin.LedWifiAppApiManager;

import base.helper.tuple.ValuePair;
import common.utils.hex.HexUtil;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import welrerio.wifi.library.net.WifiScanner;
import welrerio.wifi.library.result.RequestResult;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

/**
 * Extends java.util.Observable, so observers added with addObserver, including the MQTT client
 * proxy from initMqtt, receive a NotifyChangedType as the update argument; the DiscoverListener
 * methods receive LAN scan results from the DeviceDiscover it starts.
 */
public class ConnectionManager extends Observable implements DeviceDiscover.DiscoverListener {

    /**
     * Runs when a SceneChangeEvent is posted on the app EventBus, which init registers this
     * instance with; a null scene is ignored and any other is pushed to the widget records that
     * show it.
     */
    @Subscribe
    public void onSceneChange(SceneChangeEvent event) {
        SceneItem scene = event.scene;
        if (scene == null) return;
        refreshWidgetScenes(scene);
    }

    /**
     * Argument handed to observers by NotifyChanged: DeviceStateChanged follows connection or
     * state updates of a device, DeviceListChanged follows additions, replacements or removals in
     * the device map, IsLoadingChanged comes from each of the three status setters, and
     * RemoteLoginStatusChanged only from setRemoteLoginStatus.
     */
    public enum NotifyChangedType {
        NotifyChangedType_DeviceStateChanged,
        NotifyChangedType_DeviceListChanged,
        NotifyChangedType_IsLoadingChanged,
        NotifyChangedType_RemoteLoginStatusChanged,
    }

    //本地加载状态
    public enum LocalLoadingStatus {
        /**
         * Discoverying is set when a LAN scan starts; Finished is the initial value and is set
         * again when the scan ends or stopDiscover aborts it.
         */
        LocalLoadingStatus_Discoverying,
        LocalLoadingStatus_Finished,
    }

    /**
     * Login state toward the server, changed through setRemoteLoginStatus; the Logining value
     * counts toward isLoading.
     */
    public enum RemoteLoginStatus {
        RemoteLoginStatus_UnLogin,
        RemoteLoginStatus_Logining,
        RemoteLoginStatus_LoginNetworkError,
        RemoteLoginStatus_LoginPasswordError,
        RemoteLoginStatus_LoginSuccess,
    }

    //远程拉取设备列表的状态
    public enum RemoteLoadDevicesStatus {
        /**
         * LoadingDevices is set just before the bound-device request is sent, then LoadedSuccess
         * or LoadFailed when it answers.
         */
        RemoteLoadDevicesStatus_LoadingDevices,
        RemoteLoadDevicesStatus_LoadedSuccess,
        RemoteLoadDevicesStatus_LoadFailed,
    }

    private final static Object lockObject = new Object();
    /**
     * Monitor taken by reconnection, discovery, Close, the remote-list merge and data sending
     * while they read or change deviceInfoList and moduleTCLClients; being static, it is shared by
     * every instance.
     */
    private final static Object lockObject_list = new Object();
    private final static String TAG = ConnectionManager.class.getName();
    /**
     * Alias of this used inside anonymous classes and lambdas, and the monitor that serializes
     * reconnection scheduling in doReConnectionDelay.
     */
    private ConnectionManager me = ConnectionManager.this;

    //region 私有变量
    //region 单例
    private static ConnectionManager _current;

    /**
     * Installs the process-wide instance returned by getCurrent; getCurrent returns null until
     * this has run, and each call replaces the previous instance, with nothing here closing the
     * old one.
     */
    public static void createConnectionManager(LoginResponse response) {
        // With the literal arguments written here the first comparison is true, so its negation
        // makes the whole condition false and the else branch runs; the private init, with the
        // login response's user ID or an empty string, is reached only on the first branch.
        if (!Objects.equals("blev2", "blev2") && !Objects.equals("", "vendorblev2")
                && !Objects.equals("", "samplebrand")) {
            (_current = new ConnectionManager()).init(response == null ? "" : response.userUniID);
        } else {
            // BleAppConnectionManager is assigned to a ConnectionManager field, so it is a
            // subclass, and the rest of the app reaches it through the same getCurrent accessor.
            _current = new BleAppConnectionManager();
        }
    }

    public static ConnectionManager getCurrent() {
        return _current;
    }
    //endregion

    private LinkedHashMap<String, BaseDeviceClient> moduleTCLClients = new LinkedHashMap<>();
    /**
     * Holds Wi-Fi and BLE devices together: LAN discovery, the server list and
     * startDiscoverBleDevices all add to it, an entry may be swapped for a type-converted object
     * when its type was 0, and Close replaces the whole map with an empty one.
     */
    private HashMap<String, BaseDeviceInfo> deviceInfoList = new HashMap<>(); //存储已发现的所有灯的信息
    /**
     * Unlike deviceInfoList this map survives Close; startDiscoverBleDevices reuses its objects,
     * so a BLE device that once connected keeps the same object across reloads.
     */
    private HashMap<String, BaseDeviceInfo> bleDeviceInfoList = new HashMap<>(); //存储已发现的所有灯的信息
    /**
     * Registered by startLoadDevices and unregistered and cleared by Close, so at most one is live
     * per load cycle.
     */
    private WifiChangeBroadcastReceiver _wifiChangeBroadcastReceiver;
    /**
     * Non-null only while a LAN scan runs; set by startDiscoverLocalDevices when Wi-Fi is
     * connected and cleared by Close, stopDiscover or onScanFinished for the same instance.
     */
    private DeviceDiscover _dicserver; //局域网设备发现服务
    /**
     * Taken from BleScanController in init and set to null by release, after which
     * startDiscoverBleDevices does nothing.
     */
    private BleScanController bleDiscover;
    /**
     * SSID given to startLoadDevices; the connectivity receiver compares new networks with it, and
     * the server merge only adopts a device's local IP when the device's router SSID matches it
     * ignoring case. An empty value makes the receiver wait for any connected Wi-Fi.
     */
    private String _currentSSID = "";
    /**
     * Reset to false by startLoadDevices and set to true by the connectivity receiver once the
     * network is lost or differs from _currentSSID.
     */
    private boolean _hasNetWorkChanged = false;
    private LocalLoadingStatus _localLoadingStatus = LocalLoadingStatus.LocalLoadingStatus_Finished;
    /**
     * Starts as Logining, so isLoading reports true until one of the login paths sets another
     * value.
     */
    private RemoteLoginStatus _remoteLoginStatus = RemoteLoginStatus.RemoteLoginStatus_Logining;
    /**
     * Starts as LoadedSuccess, so this field only makes isLoading true during an explicit remote
     * load.
     */
    private RemoteLoadDevicesStatus _remoteLoadDevicesStatus = RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadedSuccess;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object, which must have one; every reconnection runnable runs on that
     * thread.
     */
    private Handler _handlerDoReConnection = new Handler();
    /**
     * One pending reconnection runnable per MAC; doReConnectionDelay removes the older one before
     * posting, and Close cancels all of them.
     */
    private HashMap<String, Runnable> _runnableDoReConnectionList = new HashMap<>(); //自动重连的任务

    private String userUniId;
    /**
     * Created once in initMqtt and added as an observer, so it receives the same NotifyChangedType
     * notifications as the UI; destroyMqtt removes and destroys it.
     */
    private MqttClientProxy mqttClient;
    /**
     * Built in initMqtt with onDeviceStateUpdate as its state callback; its subscribed MAC list is
     * replaced with the MACs of each server list merged in onLoadRemoteDevicesSuccessful.
     */
    private MqttDeviceManager mqttDevicesHosting;
    //endregion

    public static class ApModeEvent {
        /**
         * True when ApModeChecker finds the phone joined to a device's own access point; posted by
         * checkApMode.
         */
        public boolean apMode;

        public ApModeEvent(boolean apMode) {
            this.apMode = apMode;
        }
    }

    /**
     * Single callback attached to every client built by ReConnection; each handler works on the
     * BaseDeviceInfo the client carries and ends by notifying observers and LedWifiAppApiManager.
     */
    private BaseDeviceClient.ConnectionCallback _lEDControllerClientListener = new BaseDeviceClient.ConnectionCallback() {

        // A connect attempt failed; the counter allows 20 retries before giving up, the first
        // three immediately and the rest ten seconds apart. Trace: tryCount 0 becomes 1, 2, 3 with
        // delay 0; from 4 through 20 the delay is 10 s; at 20 the check fails and no retry is
        // queued until something resets the count.
        @Override
        public void onTimeout(BaseDeviceClient client) {
            // The failed client is detached so it cannot report into this listener again;
            // ReConnection will build a new one.
            client.setCallback(null);
            BaseDeviceInfo deviceInfo = client.getDeviceInfo();
            AppLog.log("onConnecteFailed:" + client.host + "   mac:" + deviceInfo.getMacAddress());
            deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalFailed);
            if (deviceInfo.getTryCount() < 20) {
                deviceInfo.setTryCount(deviceInfo.getTryCount() + 1);
                if (deviceInfo.getTryCount() < 4) {
                    doReConnectionDelay(deviceInfo.getMacAddress(), 0);
                } else {
                    doReConnectionDelay(deviceInfo.getMacAddress(), 10 * 1000);
                }
            }
            NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            LedWifiAppApiManager.notifyDeviceStatusChanged(deviceInfo);
        }

        // A state report marks the device connected and resets its retry counter, whether it is
        // the first after connecting or a later one.
        @Override
        public void onStateChanged(BaseDeviceClient client, DeviceState state) {
            Log.i(TAG, "onConnected: " + client.getDeviceInfo().getMacAddress());
            BaseDeviceInfo deviceInfo = client.getDeviceInfo();
            if (deviceInfo == null) {
                return;
            }
            // Status is read before it is overwritten so the save and time sync below run only on
            // the transition into LocalConnected, not on every report.
            BaseDeviceInfo.ConnectionStatusLocal prev = deviceInfo.getConnectionStatusLocal();
            int stateId = state.getLedVersionNum();

            // Type 0 is the placeholder createBaseDeviceInfoByWifiModule gives devices with no
            // stored record; the object is rebuilt with the type the device reports and replaces
            // the map entry, and the client is pointed at the new object further down.
            if (deviceInfo.getDeviceType() == 0) {
                deviceInfo = DeviceFactory.convertDeviceInfo(deviceInfo, state.getDeviceType());
                synchronized (lockObject_list) {
                    deviceInfoList.put(deviceInfo.getMacAddress(), deviceInfo);
                }
            }

            deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
            deviceInfo.setTryCount(0);
            deviceInfo.setLedVersionNum(stateId);
            deviceInfo.setDeviceState(state);
            client.setDeviceInfo(deviceInfo);

            // Example: LocalConnecting to LocalConnected persists the device and sends the clock;
            // a second report while already connected only updates state and notifies.
            if (prev != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                DeviceManager.saveDevice(deviceInfo, App.getInstance(), true);
                SendSynchronizationTime(deviceInfo);
            }
            NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            LedWifiAppApiManager.notifyDeviceStatusChanged(deviceInfo);
        }

        // Raw bytes from the device go straight to DataDispatcher on the caller's thread; no state
        // is touched here.
        @Override
        public void onDataReceived(BaseDeviceClient client, byte[] data, int length) {
            //接收数据
            DataDispatcher.getInstance().dispatch(client, data, length);
        }

        // Pushed or periodic state goes through onDeviceStateUpdate, which stores it at once but
        // delays the notification to merge bursts.
        @Override
        public void onStateRefreshed(BaseDeviceClient client, DeviceState state) {
            BaseDeviceInfo deviceInfo = client.getDeviceInfo();
            if (deviceInfo == null) {
                return;
            }
            onDeviceStateUpdate(deviceInfo, state);
            client.setDeviceInfo(deviceInfo);
        }

        // A drop after a working connection resets the retry count to zero and reconnects at once,
        // so the device gets the full retry budget again.
        @Override
        public void onDisconnected(BaseDeviceClient client) {
            client.setCallback(null);
            BaseDeviceInfo deviceInfo = client.getDeviceInfo();
            AppLog.log("onLostConnect:" + client.host + "   mac:" + deviceInfo.getMacAddress());
            deviceInfo.setTryCount(0);
            deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalFailed);
            doReConnectionDelay(deviceInfo.getMacAddress(), 0);
            NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            LedWifiAppApiManager.notifyDeviceStatusChanged(deviceInfo);
        }
    };

    /**
     * Replaces any pending reconnect for this MAC with one that runs after delay milliseconds on
     * the reconnection Handler. Example: two timeouts for the same device 3 s apart leave only the
     * later runnable queued, so ReConnection runs once, 10 s after the second.
     */
    public void doReConnectionDelay(String mac, long delay) {
        synchronized (me) {
            Runnable r = _runnableDoReConnectionList.get(mac);
            if (r != null) {
                _handlerDoReConnection.removeCallbacks(r);
                _runnableDoReConnectionList.remove(mac);
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ReConnection(mac);
                }
            };

            _handlerDoReConnection.postDelayed(runnable, delay);
            _runnableDoReConnectionList.put(mac, runnable);
        }

    }

    /**
     * Rebuilds the Wi-Fi connection for a known MAC: closes the old client, creates a transport
     * for the stored IP through TransportFactory, attaches the shared listener, starts connecting
     * and records it as the client for that MAC. A MAC no longer in deviceInfoList, for example
     * after deleteDevice or Close, makes a queued call do nothing.
     */
    public void ReConnection(String mac) {
        synchronized (lockObject_list) {
            BaseDeviceInfo deviceInfo = deviceInfoList.get(mac);
            if (deviceInfo != null) {
                BaseDeviceClient oldClient = moduleTCLClients.get(deviceInfo.getMacAddress());
                if (oldClient != null) {
                    oldClient.closeConnection();
                }
                BaseDeviceClient client = TransportFactory.createTransport(deviceInfo.getIpAddress(), deviceInfo);
                client.setCallback(_lEDControllerClientListener);
                client.connect();
                // LocalConnecting also keeps onFoundModule from treating a different IP as a
                // reason to reconnect while this attempt is pending.
                deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting);
                moduleTCLClients.put(deviceInfo.getMacAddress(), client);
                AppLog.log("\u8fde\u63a5LEDControllerClient ip:" + deviceInfo.getIpAddress() + "   mac:" + deviceInfo.getMacAddress() + ",tryCount:" + deviceInfo.getTryCount());
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(deviceInfo);
            }
        }
    }


    /**
     * Asynchronous main-thread Handler used only to debounce state notifications; each message is
     * tagged with the device MAC as its token.
     */
    private Handler stateUpdateHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    //以 macAddress 为标记，合并 1.5 秒内同一设备的状态通知
    private void onDeviceStateUpdate(BaseDeviceInfo deviceInfo, DeviceState state) {
        int stateId = state.getLedVersionNum();

        // A type 0 placeholder is converted to the type the state reports and swapped into the
        // map, which changes the list, so DeviceListChanged is sent immediately rather than
        // debounced.
        if (deviceInfo.getDeviceType() == 0) {
            deviceInfo = DeviceFactory.convertDeviceInfo(deviceInfo, state.getDeviceType());
            synchronized (lockObject_list) {
                deviceInfoList.put(deviceInfo.getMacAddress(), deviceInfo);
            }
            NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
        }

        // State is stored at once, so readers see it before the delayed notification.
        deviceInfo.setLedVersionNum(stateId);
        deviceInfo.setDeviceState(state);

        String address = deviceInfo.getMacAddress();
        // Removing the pending runnable tagged with this MAC before posting a new one collapses
        // bursts: reports at 0, 500 and 1200 ms produce a single notification at 2700 ms.
        stateUpdateHandler.removeCallbacksAndMessages(address);
        HandlerCompat.postDelayed(stateUpdateHandler, () -> {
            // At fire time the device is looked up again by MAC in the current map, so a device
            // removed in the meantime by Close or a delete gets no notification, and the map's
            // current object is the one reported.
            ArrayList<BaseDeviceInfo> allDeviceModules = getAllDeviceModules();
            for (BaseDeviceInfo baseDeviceInfo : allDeviceModules) {
                if (Objects.equals(address, baseDeviceInfo.getMacAddress())) {
                    Log.i(TAG, "onDeviceStateUpdate: " + address);
                    NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                    LedWifiAppApiManager.notifyDeviceStatusChanged(baseDeviceInfo);
                    return;
                }
            }
        }, address, 1500);
    }

    /**
     * Turns a server record that is also on the local network into the same Module shape LAN
     * discovery produces, so it follows the onFoundModule path.
     */
    private void onFoundLocalDeviceFromRemote(SOModuleItem item) {
        welrerio.wifi.library.model.Module module = new welrerio.wifi.library.model.Module();
        module.setMacAddress(item.macAddress);
        module.setIp(item.localIP);
        module.setModuleId(item.moduleID);
        AppLog.log("ConnectionManager onFoundLocalDeviceFromRemote:" + module.getMacAddress() + "," + module.getIp());
        onFoundModule(module);
    }

    /**
     * Merges a device seen locally. A new MAC gets a fresh entry and counts as an IP change; a
     * known device that is neither connected nor connecting counts as changed only when its stored
     * IP is non-null and differs from the found one ignoring case, in which case the IP is updated
     * and a reconnect is queued with no delay.
     */
    private void onFoundModule(welrerio.wifi.library.model.Module module) {
        Boolean changedIp = false;
        BaseDeviceInfo deviceInfo;
        synchronized (lockObject_list) {
            deviceInfo = deviceInfoList.get(module.getMacAddress());
            if (deviceInfo == null) {
                deviceInfo = createBaseDeviceInfoByWifiModule(module);
                deviceInfoList.put(deviceInfo.getMacAddress(), deviceInfo);
                changedIp = true;
            } else if (deviceInfo.getConnectionStatusLocal() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected &&
                    deviceInfo.getConnectionStatusLocal() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting) {
                if (deviceInfo.getIpAddress() != null &&
                        !deviceInfo.getIpAddress().equalsIgnoreCase(module.getIp())) {
                    changedIp = true;
                }
            }
            // Marks the device as found in DeviceManager whether or not anything changed.
            DeviceManager.setDeviceFound(deviceInfo, true);
        }
        // BLE devices keep their empty IP and are never given a Wi-Fi client here.
        if (changedIp && !deviceInfo.isBleDevice()) {
            deviceInfo.setIpAddress(module.getIp());
            doReConnectionDelay(deviceInfo.getMacAddress(), 0);
        }
        NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
    }

    /**
     * Rebuilds the BLE part of deviceInfoList from DeviceManager's stored BLE devices, then starts
     * a scan limited to their MACs. Objects already in bleDeviceInfoList are reused; new ones
     * start BleOffline with an empty IP and the stored type, version, firmware and name. Only
     * devices put in the map here are acted on by the scan listener set in init.
     */
    private void startDiscoverBleDevices() {
        if (bleDiscover == null) return;
        Log.i(TAG, "start discover ble");
        List<DeviceInfo> list = DeviceManager.getBleDevices();
        for (DeviceInfo info : list) {
            BaseDeviceInfo bleDeviceInfo = bleDeviceInfoList.get(info.getMacAddress());
            if (bleDeviceInfo == null) {
                Log.i(TAG, "startDiscoverBleDevices");
                bleDeviceInfo = DeviceFactory.createDevice(info.getDeviceType(), info);
                bleDeviceInfo.setLedVersionNum(info.getLedVersionNum());
                bleDeviceInfo.setConnectionStatusBle(BaseDeviceInfo.ConnectionStatusBle.BleOffline);
                bleDeviceInfo.setIpAddress("");
                bleDeviceInfo.setFirmwareVersion(info.getFirmwareVersion());
                bleDeviceInfo.setName(info.getDeviceName());
            }
            // Put after Close emptied the map in startLoadDevices, so these entries sit beside the
            // LAN and server devices found later.
            deviceInfoList.put(info.getMacAddress(), bleDeviceInfo);
        }
        NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
        // Passes 8 and the list of stored BLE MACs to the scanner.
        bleDiscover.startScan(8, DeviceManager.getBleDeviceMacs());
    }

    /**
     * Connects over BLE only to a device already in deviceInfoList; a successful connection
     * records the object in bleDeviceInfoList and sends the clock, and each state change or
     * failure notifies observers.
     */
    private void connectBle(BleWifiInfo bleWifiInfo) {
        Log.i(TAG, " connectBle " + bleWifiInfo.toString());
        BaseDeviceInfo info = deviceInfoList.get(bleWifiInfo.getMacAddress());
        if (info == null) return;
        BleDeviceManager.connect(bleWifiInfo, info, new BleDeviceManager.ConnectCallback2() {
            @Override
            public void onConnected() {
                Log.i(TAG, "onConnect " + bleWifiInfo);
                bleDeviceInfoList.put(bleWifiInfo.getMacAddress(), info);
                SendSynchronizationTime(info);
            }

            @Override
            public void onStateChanged(DeviceState state) {
                Log.i(TAG, "onStateChange ");
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(info);
            }

            @Override
            public void onFailed() {
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                LedWifiAppApiManager.notifyDeviceStatusChanged(info);
            }
        });
    }


    /**
     * Sends the current local time in the protocol's form: year as an offset from 2000, month
     * shifted by one because Calendar.MONTH is zero-based (January 0 becomes 1), and the weekday
     * converted by toProtocolWeekDay. It goes out through sendDataByDevice, so both the Wi-Fi
     * client and BLE receive it.
     */
    private void SendSynchronizationTime(BaseDeviceInfo deviceInfo) {
        Calendar cal = Calendar.getInstance();
        sendDataByDevice(deviceInfo, ProtocolCodec.buildSyncTimeCommand(cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                ProtocolCodec.toProtocolWeekDay(cal.get(Calendar.DAY_OF_WEEK)), false));
    }

    /**
     * Merges the server's bound-device list into deviceInfoList: creates missing entries, copies
     * firmware, signal strength, name and online flag, persists each, and hands devices that share
     * the phone's Wi-Fi but were not found locally to the local-found path. Afterward it updates
     * MQTT subscriptions and widgets, notifies, and one second later queries state for remote-only
     * devices.
     */
    private void onLoadRemoteDevicesSuccessful(List<SOModuleItem> list) {
        synchronized (lockObject_list) {
            for (SOModuleItem item : list) {

                BaseDeviceInfo deviceInfo = deviceInfoList.get(item.macAddress);
                if (deviceInfo == null) {
                    deviceInfo = createBaseDeviceInfoBySOModuleItem(item);
                    me.deviceInfoList.put(deviceInfo.getMacAddress(), deviceInfo);
                }

                deviceInfo.setFirmwareVersion(item.firmwareVer);
                deviceInfo.setRouterRssi(item.routerRssi);

                // A zero RSSI is not saved, so the last non-zero value stored under the MAC-based
                // key is kept.
                if (item.routerRssi != 0) {
                    AppSettings.getInstance().putInt(deviceInfo.getMacAddress() + "SAVE_WIFI_STRENGTH", item.routerRssi);
                }

                DeviceManager.saveDevice(deviceInfo, App.getInstance(), true);

                deviceInfo.setConnectionStatusRemote(item.isOnline ? BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine : BaseDeviceInfo.ConnectionStatusRemote.RemoteOffLine);
                // An empty server name keeps the current name.
                if (!TextUtils.isEmpty(item.deviceName))
                    deviceInfo.setName(item.deviceName);
                AppLog.log("" + deviceInfo.getMacAddress() + "     " + (deviceInfo.getConnectionStatusRemote() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine ? "" : ""));
                // Only a device that is online, not seen by LAN discovery, and whose router SSID
                // matches the phone's SSID is treated as local, and only when the server reports a
                // local IP.
                if (item.isOnline && deviceInfo.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound) {
                    String routerSSID = item.routerSSID;
                    if (routerSSID != null &&
                            routerSSID.equalsIgnoreCase(_currentSSID)) {
                        if (item.localIP == null) {
                        } else {
                            // Posted 200 ms later on the app Handler, so onFoundModule runs after
                            // this loop has finished and the lock is released.
                            App.getHandler().postDelayed(() -> {
                                onFoundLocalDeviceFromRemote(item);
                            }, 200);
                        }
                    }
                }
            }
            // The chain has no scheduler, so the subscription list is set synchronously to the
            // MACs of the whole server list, offline ones included.
            if (mqttDevicesHosting != null) {
                io.reactivex.Observable
                        .fromIterable(list)
                        .map(item -> item.macAddress)
                        .toList()
                        .subscribe(mqttDevicesHosting::setSubscribedMacs);
            }
        }
        // 更新桌面小插件下的设备
        refreshWidgetDevices(new ArrayList<>(deviceInfoList.values()));

        AppLog.log("onLoadRemoteDevicesSuccessful.....");
        NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);

        // One second later, state is fetched through the server for devices online there but not
        // connected locally.
        App.getHandler().postDelayed(() -> {
            loadRemoteDeviceStateInfo();
        }, 1000);
    }

    /**
     * Stores the SSID and IP as the most recent network unless the SSID starts with the literal
     * prefix tested here; the IP is saved as a string.
     */
    public void saveRecentlySSID(WifiScanner wifiScanner) {
        String ssid = wifiScanner.getCurrentSsid();
        if (!ssid.startsWith("LEDnet")) {
            AppSettings.getInstance().setRecentSSID(ssid);
            AppSettings.getInstance().setRecentIpAddress("" + wifiScanner.getIpAddress());
        }

    }

    //region -- 公共方法

    public synchronized void Close() {
        // Tears down the current load cycle: cancels queued reconnections, aborts LAN discovery,
        // detaches and closes every Wi-Fi client, empties both maps and unregisters the
        // connectivity receiver. bleDeviceInfoList, the BLE scanner and MQTT are left untouched.
        // startLoadDevices calls it first while holding this instance's monitor.
        Log.i(TAG, "Close");
        synchronized (ConnectionManager.class) {

            // Each queued reconnection is removed from the Handler before the list is replaced
            // with an empty map.
            for (Runnable r : _runnableDoReConnectionList.values()) {
                _handlerDoReConnection.removeCallbacks(r);
            }
            _runnableDoReConnectionList = new HashMap<>();
        }
        if (_dicserver != null) {
            _dicserver.setListener(null);
            _dicserver.abort();
            _dicserver = null;
        }
        synchronized (lockObject_list) {
            if (moduleTCLClients == null)
                return;
            for (BaseDeviceClient entry : moduleTCLClients.values()) {
                // Detaching before closing keeps any callback raised by the close away from the
                // shared listener, whose disconnect handler would queue a reconnection.
                entry.setCallback(null);
                entry.closeConnection();
            }
            moduleTCLClients = new LinkedHashMap<>();
            // Devices are dropped too, so the next discovery builds the list from scratch.
            deviceInfoList = new HashMap<>();
        }
        if (_wifiChangeBroadcastReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for instance when registerReceiver failed in startLoadDevices, hence the
            // catch.
            try {
                App.getInstance().unregisterReceiver(_wifiChangeBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            _wifiChangeBroadcastReceiver = null;
        }
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first, so both calls
     * are needed; observers run synchronously on whatever thread calls this.
     */
    public void NotifyChanged(NotifyChangedType type) {
        setChanged();
        notifyObservers(type);
    }

    /**
     * Sets the public cancelled field of each current Wi-Fi client to the argument; BLE devices
     * are not affected.
     */
    public void changeMusicMode(boolean ifMusic) {
        synchronized (lockObject_list) {
            if (moduleTCLClients == null)
                return;

            for (BaseDeviceClient client : moduleTCLClients.values()) {

                client.cancelled = ifMusic;
            }
        }

    }

    /**
     * Saves the current network as recent and posts an ApModeEvent with the result on the app
     * EventBus; checkApModeNoPost does the same check but returns the result instead.
     */
    public void checkApMode() {
        WifiScanner wifiScanner = new WifiScanner(App.getInstance());
        saveRecentlySSID(wifiScanner);
        boolean isApMode = ApModeChecker.isConnectedToDeviceAp(wifiScanner);
        EventBus.getDefault().post(new ApModeEvent(isApMode));
    }


    public boolean checkApModeNoPost() {
        WifiScanner wifiScanner = new WifiScanner(App.getInstance());
        saveRecentlySSID(wifiScanner);
        boolean isApMode = ApModeChecker.isConnectedToDeviceAp(wifiScanner);
        return isApMode;
    }

    /**
     * Asks the MQTT client to reconnect when it finds it necessary; nothing happens before
     * initMqtt has created it.
     */
    public void checkMqttLoginInfoIsExpired() {
        if (mqttClient != null) {
            mqttClient.reconnectIfNeeded();
        }
    }


    /**
     * Builds an entry for a server device not yet in deviceInfoList: type comes from the server,
     * name from the stored record when there is one, and the IP is empty so no Wi-Fi client is
     * built until the device is found locally. setBound is called on the stored record object when
     * one exists.
     */
    public BaseDeviceInfo createBaseDeviceInfoBySOModuleItem(SOModuleItem module) {//deviceinfoList 未包含时创建

        String macAddress = module.macAddress;
        DeviceInfo dinfo = DeviceManager.findDeviceInfo(macAddress, App.getInstance());
        BaseDeviceInfo instance = null;
        instance = DeviceFactory.createDevice(module.deviceType, dinfo);
        instance.setMacAddress(macAddress);
        if (dinfo != null) {
            instance.setName(dinfo.getDeviceName());
            dinfo.setBound(true);
        }
        instance.setLedVersionNum(module.ledVersionNum);
        instance.setModuleId(module.moduleID);
        instance.setIpAddress("");

        return instance;
    }

    /**
     * Builds an entry for a LAN-found device: a stored record supplies type, name, version and
     * firmware; without one the device gets type 0 and version 0, a placeholder replaced once its
     * first state report arrives.
     */
    public BaseDeviceInfo createBaseDeviceInfoByWifiModule(welrerio.wifi.library.model.Module module) { //deviceinfoList 未包含时创建
        String ip = module.getIp();
        String macAddress = module.getMacAddress();
        DeviceInfo dinfo = DeviceManager.findDeviceInfo(macAddress, App.getInstance());

        BaseDeviceInfo instance = null;
        if (dinfo != null) {
            instance = DeviceFactory.createDevice(dinfo.getDeviceType(), dinfo);
            instance.setName(dinfo.getDeviceName());
            instance.setLedVersionNum(dinfo.getLedVersionNum());
            instance.setFirmwareVersion(dinfo.getFirmwareVersion());
        } else {
            instance = DeviceFactory.createDevice(0, null);
            instance.setLedVersionNum(0);
        }

        instance.setIpAddress(ip);
        instance.setMacAddress(macAddress);
        instance.setModuleId(module.getModuleId());

        return instance;
    }

    /**
     * Removes the device from both maps; a reconnection still queued for it then finds nothing in
     * deviceInfoList and does nothing.
     */
    public void deleteBleDevice(BaseDeviceInfo deviceInfo) {
        deviceInfoList.remove(deviceInfo.getMacAddress());
        bleDeviceInfoList.remove(deviceInfo.getMacAddress());
    }

    /**
     * Removes only from deviceInfoList; a BLE object kept in bleDeviceInfoList is put back by the
     * next startDiscoverBleDevices if DeviceManager still stores the device.
     */
    public void deleteDevice(BaseDeviceInfo baseDeviceInfo) {
        deviceInfoList.remove(baseDeviceInfo.getMacAddress());
    }

    /**
     * Destroys every registered use case, releases the device manager, then stops observation and
     * destroys the MQTT client; because the field becomes null, initMqtt can build a new client
     * afterwards.
     */
    public void destroyMqtt() {
        UseCaseRegistry.getInstance().destroyAll();
        if (mqttDevicesHosting != null) {
            mqttDevicesHosting.release();
        }
        if (mqttClient != null) {
            deleteObserver(mqttClient);
            mqttClient.destroy();
            mqttClient = null;
        }
    }

    /**
     * Looks the argument up as a MAC key in deviceInfoList; null when unknown.
     */
    public BaseDeviceInfo findDeviceInfoByMacAddress(String deviceUnionID) {
        return deviceInfoList.get(deviceUnionID);
    }

    /**
     * New list of the entries whose isAvailable is true, in HashMap iteration order.
     */
    public ArrayList<BaseDeviceInfo> getAllAvailableDevice() {
        ArrayList<BaseDeviceInfo> list = new ArrayList<>();
        for (BaseDeviceInfo item : deviceInfoList.values()) {
            if (item.isAvailable())
                list.add(item);
        }
        return list;
    }

    /**
     * Returns a copy, so callers may iterate while the map changes.
     */
    public ArrayList<BaseDeviceInfo> getAllDeviceModules() {
        ArrayList<BaseDeviceInfo> list_module = new ArrayList<>(deviceInfoList.values());
        return list_module;
    }

    /**
     * Only Wi-Fi clients live in this map, so BLE devices and devices never connected give null.
     */
    public BaseDeviceClient getClient(BaseDeviceInfo deviceInfo) {
        return moduleTCLClients.get(deviceInfo.getMacAddress());
    }

    public String getCurrentSSID() {
        return _currentSSID;
    }

    //错误声明
    private RequestErrorException currentException;

    /**
     * Last exception passed to setState, or a new one with code -99 when none has been stored;
     * never returns null.
     */
    public RequestErrorException getException() {
        if (currentException != null)
            return currentException;
        return new RequestErrorException(-99, "");
    }

    public LocalLoadingStatus getLocalLoadingStatus() {
        return _localLoadingStatus;
    }

    public MqttClientProxy getMqttClient() {
        return mqttClient;
    }

    // 0:正常 1:未登录(401) 2:网络错误 3:服务器错误
    private int netWorkState = 0;

    /**
     * One of the values described above, written only through setState.
     */
    public int getNetWorkState() {
        return netWorkState;
    }

    public RemoteLoginStatus getRemoteLoginStatus() {
        return _remoteLoginStatus;
    }

    public String getUserUniId() {
        return userUniId;
    }

    /**
     * True after the connectivity receiver saw the network move away from the SSID of the current
     * load cycle.
     */
    public boolean hasNetWorkChanged() {
        return _hasNetWorkChanged;
    }

    /**
     * Called only from createConnectionManager: ties crash reports to the account ID, or to the
     * local user ID when no account ID is given and local-only mode is on, registers for EventBus
     * scene events, installs the BLE scan listener and sets up MQTT.
     */
    private void init(String userUniId) {
        Log.i(TAG, "ConnectingManager init ");
        this.userUniId = userUniId;
        if (!(userUniId == null || userUniId.isEmpty())) {
            CrashReport.setUserId(this.userUniId);
        } else if (AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false)) {
            CrashReport.setUserId(AppSettings.getInstance().getLocalUserId());
        }
        AppLog.log("CrashReport UserId end:" + CrashReport.getUserId());
        EventBus.getDefault().register(this);
        bleDiscover = BleScanController.getInstance();
        // A scanned device is acted on only if its MAC is already in deviceInfoList, which for BLE
        // means startDiscoverBleDevices put it there; it is marked found and connecting before
        // connectBle runs.
        bleDiscover.setListener(device -> {
            BleWifiInfo info = new BleWifiInfo(device);
            BaseDeviceInfo baseDeviceInfo = deviceInfoList.get(info.getMacAddress());
            if (baseDeviceInfo != null) {
                Log.i(TAG, "onFoundDevice : " + info.toString());
                DeviceManager.setDeviceFound(baseDeviceInfo, true);
                baseDeviceInfo.setConnectionStatusBle(BaseDeviceInfo.ConnectionStatusBle.BleConnecting);
                connectBle(info);
                NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
            }
        });
        initMqtt();
    }

    /**
     * True while any of login, remote loading or LAN discovery is in progress.
     */
    public boolean isLoading() {
        return _remoteLoginStatus == RemoteLoginStatus.RemoteLoginStatus_Logining ||
                _remoteLoadDevicesStatus == RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadingDevices ||
                _localLoadingStatus == LocalLoadingStatus.LocalLoadingStatus_Discoverying;
    }

    /**
     * MQTT control counts as usable only when the control use case is registered and reports
     * ready; refreshDevicesState uses this to choose MQTT over HTTP.
     */
    public boolean isMqttControlEnable() {
        LifecycleComponent controlUseCase = UseCaseRegistry.getInstance().get(MqttControlUseCase.class);
        return controlUseCase != null && controlUseCase.isReady();
    }

    /**
     * Reuses an existing client and registers it with UseCaseRegistry; a new MqttDeviceManager is
     * built on each call and routes its state reports through onDeviceStateUpdate, so they get the
     * same debounce as local reports.
     */
    protected void initMqtt() {
        if (mqttClient == null) {
            mqttClient = new MqttClientProxy();
            addObserver(mqttClient);
        }
        UseCaseRegistry.getInstance().setClient(mqttClient);

        mqttDevicesHosting = new MqttDeviceManager(this, this::onDeviceStateUpdate);
    }

    /**
     * Fetches state through the server for devices the server reports online but that are not
     * connected locally. The candidate list is copied under the lock, then each query runs without
     * it. Devices whose current state came from a local connection are skipped, and a reply is
     * dropped if local state arrived in the meantime.
     */
    private void loadRemoteDeviceStateInfo() {
        ArrayList<BaseDeviceInfo> onlineDevices = new ArrayList<>();
        synchronized (lockObject_list) {
            for (BaseDeviceInfo deviceInfo : me.deviceInfoList.values()) {
                if (deviceInfo.getConnectionStatusRemote() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine
                        && deviceInfo.getConnectionStatusLocal() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                    onlineDevices.add(deviceInfo);
                }
            }
        }
        for (BaseDeviceInfo deviceInfo : onlineDevices) {
            if (deviceInfo.getDeviceState() != null && deviceInfo.getDeviceState().isLocalState()) {
                continue;
            }
            // The query format follows the device's protocol generation and the reply arrives as a
            // hex string; 14 is passed through to ServerApi as given.
            byte[] command = ProtocolCodec.buildStateQuery(deviceInfo.getProtocolInfo().isNewProtocol());
            ServerApi.sendHexRequest(deviceInfo.getMacAddress(), command, 14)
                    .subscribe(byteStr -> {
                        DeviceState state = ProtocolCodec.StateDecoder.decode(HexUtil.hexToBytes(byteStr), true);
                        if (state != null && (deviceInfo.getDeviceState() == null || !deviceInfo.getDeviceState().isLocalState())) {
                            AppLog.log("loadSendCommandAnsyByMacAddress OK:" + deviceInfo.getMacAddress());
                            deviceInfo.setDeviceState(state);
                            me.NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                            LedWifiAppApiManager.notifyDeviceStatusChanged(deviceInfo);
                        }
                    }, new RequestErrorCallback() {
                        @Override
                        public void onRequestError(RequestErrorException e1) {
                            // On failure a device with no state at all gets an empty InitEmpty
                            // state and a notification; existing state is kept.
                            if (deviceInfo.getDeviceState() == null) {
                                deviceInfo.setDeviceState(new DeviceState(DeviceState.StateDataFromType.InitEmpty));
                                me.NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                                LedWifiAppApiManager.notifyDeviceStatusChanged(deviceInfo);
                            }
                        }
                    });
        }
    }

    /**
     * 刷新设备状态
     */
    public void refreshDevicesState(List<String> oriMacs) {
        // Re-queries state for the listed MACs, or for every device when the list is null. Each
        // device is queried on an IO thread: a locally connected one through DeviceProtocol, a
        // server-online one through MQTT when ready or HTTP otherwise, blocking for the first
        // reply. Failures become an empty pair so one device cannot end the stream; results reach
        // onDeviceStateUpdate on the main thread.
        Log.i(TAG, "refreshDevicesState: ");
        io.reactivex.Observable.fromIterable(getAllDeviceModules())
                .filter(deviceInfo -> oriMacs == null || oriMacs.contains(deviceInfo.getMacAddress()))
                .flatMap(deviceInfo ->
                        io.reactivex.Observable.<ValuePair<BaseDeviceInfo, DeviceState>>create(g_ -> {
                            RequestResult sr = new RequestResult<>();
                            if (deviceInfo.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
                                sr = DeviceProtocol.sendAndReceive(deviceInfo, ProtocolCodec.buildStateQuery(), 14);
                            } else if (deviceInfo.getConnectionStatusRemote() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
                                String byteStr = null;
                                if (isMqttControlEnable()) {
                                    byteStr = ServerApi.sendMqttCommand(deviceInfo.getMacAddress(), ProtocolCodec.buildStateQuery(), 14).blockingFirst();
                                } else {
                                    byteStr = ServerApi.sendHexRequest(deviceInfo.getMacAddress(), ProtocolCodec.buildStateQuery(), 14).blockingFirst();
                                }
                                // A server reply is taken as success and its hex string decoded;
                                // an error thrown by blockingFirst is turned into onError by
                                // Observable.create and then into the empty pair.
                                sr.setResult(0, "");
                                sr.setData(HexUtil.hexToBytes(byteStr));
                            }
                            Throwable erTh = null;
                            if (sr.getCode() == 0) {
                                DeviceState state = ProtocolCodec.StateDecoder.decode((byte[]) sr.getData(), false);
                                if (state != null) {
                                    // Emission is skipped when the subscriber has already
                                    // disposed.
                                    if (!g_.isDisposed()) {
                                        g_.onNext(new ValuePair<>(deviceInfo, state));
                                        g_.onComplete();
                                    }
                                    return;
                                } else {
                                    erTh = new RuntimeException("Parsing state failed!!");
                                }
                            } else {
                                erTh = new RuntimeException("Request query state failed!!");
                            }
                            // Reached when the request code is non-zero or decoding returns null.
                            g_.onError(erTh);
                        }).subscribeOn(Schedulers.io())
                                .onErrorReturnItem(new ValuePair<BaseDeviceInfo, DeviceState>(null, null))
                ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(stateWithDevice -> {
                    BaseDeviceInfo deviceInfo = (BaseDeviceInfo) stateWithDevice.first;
                    DeviceState state = (DeviceState) stateWithDevice.second;
                    // Empty pairs from failed devices are ignored here.
                    if (deviceInfo != null && state != null) {
                        onDeviceStateUpdate(deviceInfo, state);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Updates the widget records that point at these devices and refreshes those widgets. The list
     * is copied, then on an IO thread each device's records are looked up by MAC, given name,
     * controllability and power state, and saved; each widget ID is collected once. A null or
     * empty list does nothing.
     */
    public void refreshWidgetDevices(List<BaseDeviceInfo> deviceInfos) {
        if (deviceInfos != null && deviceInfos.size() > 0) {
            List<BaseDeviceInfo> targetInfos = new ArrayList<>(deviceInfos);
            io.reactivex.Observable.create(g_ -> {
                        ArrayList<Integer> widgetIds = new ArrayList<>();
                        WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();
                        for (BaseDeviceInfo info : targetInfos) {
                            List<DeviceRecord> records = dao.queryByChildId(info.getMacAddress());
                            for (DeviceRecord record : records) {
                                boolean powerOn;
                                // Without state the record is only marked off; name and online
                                // flag keep their stored values.
                                if (info.getDeviceState() == null) {
                                    powerOn = false;
                                } else {
                                    record.setChildName(info.getName());
                                    record.setOnline(info.isControllable());
                                    powerOn = info.isPowerOn();
                                }
                                record.setOpen(powerOn);
                                dao.update(record);
                                int widgetId = record.getWidgetId();
                                if (!widgetIds.contains(widgetId)) {
                                    widgetIds.add(widgetId);
                                }
                            }
                        }
                        // The refresh is posted to the app Handler after all records are saved,
                        // once per distinct widget ID, targeting the R.id.gv collection view.
                        App.getHandler().post(() -> {
                            for (int widgetId : widgetIds) {
                                AppWidgetManager.getInstance(App.getInstance()).notifyAppWidgetViewDataChanged(widgetId, R.id.gv);
                            }
                        });
                    }
            ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * Wraps one device in a list.
     */
    public void refreshWidgetDevices(BaseDeviceInfo deviceInfo) {
        ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
        devices.add(deviceInfo);
        refreshWidgetDevices(devices);
    }

    /**
     * 更新小部件中的分组信息
     */
    public void refreshWidgetGroup(List<DeviceGroup> groups) {
        // Same flow as refreshWidgetDevices for group widgets: records are found by the group's ID
        // and take its name and availability; no power state is written.
        if (groups != null && groups.size() > 0) {
            List<DeviceGroup> targetGroups = new ArrayList<>(groups);
            io.reactivex.Observable.create(g_ -> {
                ArrayList<Integer> widgetIds = new ArrayList<>();
                WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();
                for (DeviceGroup info : targetGroups) {
                    List<DeviceRecord> records = dao.queryByChildId(info.getUniId());//更新分组的 内容以及是否可操作状态
                    for (DeviceRecord record : records) {
                        record.setOnline(info.isAvailable());
                        record.setChildName(info.getName());
                        dao.update(record);
                        int widgetId = record.getWidgetId();
                        if (!widgetIds.contains(widgetId)) {
                            widgetIds.add(widgetId);
                        }
                    }
                }
                App.getHandler().post(() -> {
                    for (int widgetId : widgetIds) {
                        AppWidgetManager.getInstance(App.getInstance()).notifyAppWidgetViewDataChanged(widgetId, R.id.gv);
                    }
                });
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * Wraps one group in a list.
     */
    public void refreshWidgetGroup(DeviceGroup group) {
        ArrayList<DeviceGroup> groups = new ArrayList<>();
        groups.add(group);
        refreshWidgetGroup(groups);
    }

    /**
     * 更新小部件中的场景信息
     */
    public void refreshWidgetScenes(List<SceneItem> scenes) {
        // Same flow for scene widgets: records found by scene ID take the scene name and the file
        // MD5 as their kept value.
        if (scenes != null && scenes.size() > 0) {
            List<SceneItem> targetScenes = new ArrayList<>(scenes);
            io.reactivex.Observable.create(g_ -> {
                ArrayList<Integer> widgetIds = new ArrayList<>();
                WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();
                for (SceneItem info : targetScenes) {
                    List<DeviceRecord> records = dao.queryByChildId(info.getUniId());//更新场景的名字
                    for (DeviceRecord record : records) {
                        record.setChildName(info.getSceneName());
                        record.setValueKeep(info.getFileMd5());
                        dao.update(record);
                        int widgetId = record.getWidgetId();
                        if (!widgetIds.contains(widgetId)) {
                            widgetIds.add(widgetId);
                        }
                    }
                }
                App.getHandler().post(() -> {
                    for (int widgetId : widgetIds) {
                        AppWidgetManager.getInstance(App.getInstance()).notifyAppWidgetViewDataChanged(widgetId, R.id.gv);
                    }
                });
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * Wraps one scene in a list; onSceneChange goes through this.
     */
    public void refreshWidgetScenes(SceneItem scene) {
        ArrayList<SceneItem> scenes = new ArrayList<>();
        scenes.add(scene);
        refreshWidgetScenes(scenes);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Stops the BLE whitelist scan and destroys the scanner under the class monitor also taken
        // in Close; afterward startDiscoverBleDevices returns at once.
        synchronized (ConnectionManager.class) {
            if (bleDiscover != null) {
                bleDiscover.stopWhitelistScan();
                bleDiscover.destroy();
                bleDiscover = null;
            }
        }
    }

    /**
     * Sends over Wi-Fi when a client exists for the MAC and always also passes the bytes to
     * BleDeviceManager by MAC, both under lockObject_list.
     */
    public void sendDataByDevice(BaseDeviceInfo deviceInfo, byte[] bytes) {
        synchronized (lockObject_list) {
            BaseDeviceClient client = moduleTCLClients.get(deviceInfo.getMacAddress());
            if (client != null) {
                client.sendData(bytes);
            }
            BleDeviceManager.sendData(deviceInfo.getMacAddress(), bytes);
        }
    }

    /**
     * Same as sendDataByDevice for callers that only hold the MAC.
     */
    public void sendDataByMacAddress(String macAddress, byte[] bytes) {
        synchronized (lockObject_list) {
            BaseDeviceClient client = moduleTCLClients.get(macAddress);
            if (client != null) {
                client.sendData(bytes);
            }
            BleDeviceManager.sendData(macAddress, bytes);
        }
    }

    /**
     * Each status setter notifies IsLoadingChanged so observers can re-read isLoading.
     */
    public void setLocalLoadingStatus(LocalLoadingStatus localLoadingStatus) {
        _localLoadingStatus = localLoadingStatus;
        NotifyChanged(NotifyChangedType.NotifyChangedType_IsLoadingChanged);
    }

    public void setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus remoteLoadDevicesStatus) {
        _remoteLoadDevicesStatus = remoteLoadDevicesStatus;
        NotifyChanged(NotifyChangedType.NotifyChangedType_IsLoadingChanged);
    }

    /**
     * Sends IsLoadingChanged first, then RemoteLoginStatusChanged.
     */
    public void setRemoteLoginStatus(RemoteLoginStatus status) {
        _remoteLoginStatus = status;
        NotifyChanged(NotifyChangedType.NotifyChangedType_IsLoadingChanged);
        NotifyChanged(NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged);
    }


    /**
     * Stores the exception for getException and maps its code: 401 to state 1, -1 to state 2,
     * anything else to 3.
     */
    public void setState(RequestErrorException exception) {
        currentException = exception;
        if (exception.getErrorCode() == 401) {
            setState(1);
        } else if (exception.getErrorCode() == -1) {
            setState(2);
        } else {
            setState(3);
        }
    }

    public void setState(int netWorkState) {
        // The login status is reset to UnLogin whenever the value held before this call is 1; for
        // example 1 then 0 resets it, while 0 then 1 does not.
        boolean changed = this.netWorkState != netWorkState;
        if (this.netWorkState == 1) {
            ConnectionManager.getCurrent().setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_UnLogin);
        }
        this.netWorkState = netWorkState;
        // A sticky NetworkChangedEvent is posted only on a real change, so subscribers registering
        // later still receive the latest one.
        if (changed) {//状态改变通知一次
            EventBus.getDefault().postSticky(new NetworkChangedEvent());
        }
    }

    /**
     * Carries no data; receivers read getNetWorkState.
     */
    public static class NetworkChangedEvent {
    }

    /**
     * Updates both the crash-report user and the stored ID, even for an empty ID, which init would
     * not pass to CrashReport.
     */
    public void setUserUniId(String uniId) {
        CrashReport.setUserId(uniId);
        this.userUniId = uniId;
    }

    /**
     * Starts a load cycle for the given SSID. Close runs first so old clients, reconnects and the
     * previous receiver are gone before a new receiver is registered. The remote side is then
     * chosen from stored settings: phone plus login response loads the device list, a response
     * without phone sets state 1, a saved bound account with auto-login logs in again, otherwise
     * state 0. LAN and BLE discovery start last.
     */
    public void startLoadDevices(String currentSSID) {
        synchronized (this) {
            Log.i(TAG, "startLoadDevices.");
            Close();
            this._currentSSID = currentSSID;
            this._hasNetWorkChanged = false;
            _wifiChangeBroadcastReceiver = new WifiChangeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            try {
                // A registration failure is only printed; Close guards its unregister with a catch
                // for this case.
                App.getInstance().registerReceiver(_wifiChangeBroadcastReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String phone = AppSettings.getInstance().getUserPhone();
            LoginResponse account = AppSettings.getInstance().getLoginResponse();

            if (!TextUtils.isEmpty(phone) && account != null) {
                setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginSuccess);
                LoadRemoteDevicesByUserAccount();
            } else if (account != null && TextUtils.isEmpty(phone)) {
                setState(1);
            } else if (AppSettings.autoLoginEnabled && AppSettings.getInstance().hasBoundAccount()) {//有track的账号自动登录一次
                loginForHasBindedUserAccount();
            } else {
                setState(0);
            }

            startDiscoverLocalDevices();
            startDiscoverBleDevices();

            AppLog.log("ConnectionManager startLoadDevices End");
        }

    }

    public void stopDiscover() {
        synchronized (lockObject_list) {
            if (_dicserver != null) {
                _dicserver.setListener(null);
                _dicserver.abort();
                _dicserver = null;
            }
            me.setLocalLoadingStatus(LocalLoadingStatus.LocalLoadingStatus_Finished);
        }
    }
    //endregion

    //region --私有方法
    private void LoadRemoteDevicesByUserAccount() {
        // Nothing is loaded while the phone is on a device's access point; the check also saves
        // the current network as recent.
        if (this.checkApModeNoPost()) {
            return;
        }
        // A live view of the map object current at this moment; the failure callback marks those
        // devices offline remotely.
        final Collection<BaseDeviceInfo> devices = deviceInfoList.values();

        setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadingDevices);

        // On success the network state goes back to 0 and the list is merged before LoadedSuccess
        // is announced, so observers see the merged devices when loading ends.
        ServerApi.getBindDevicesAndState().subscribe(soModuleItemList -> {
            setState(0);
            onLoadRemoteDevicesSuccessful(soModuleItemList);
            setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadedSuccess);
        }, new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e1) {
                me.setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadFailed);

                for (BaseDeviceInfo module : devices) {
                    module.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteOffLine);
                }
                // The error decides the network state through setState(RequestErrorException).
                setState(e1);
            }
        });
    }

    /**
     * Drops entries never found locally, notifies, then repeats the remote branch of
     * startLoadDevices; its phone-plus-response branch loads without setting LoginSuccess.
     */
    public void reLoadRemoteDeciceList() {

        synchronized (lockObject_list) {
            // Iterates a copy because entries are removed from the map inside the loop.
            for (BaseDeviceInfo item : new ArrayList<>(me.deviceInfoList.values())) {
                if (item.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound) {
                    me.deviceInfoList.remove(item.getMacAddress());
                }
            }
        }
        NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);

        String phone = AppSettings.getInstance().getUserPhone();
        LoginResponse account = AppSettings.getInstance().getLoginResponse();
        if (!TextUtils.isEmpty(phone) && account != null) {
            LoadRemoteDevicesByUserAccount();
        } else if (account != null && TextUtils.isEmpty(phone)) {
            setState(1);
        } else if (AppSettings.autoLoginEnabled && AppSettings.getInstance().hasBoundAccount()) {//有track的账号自动登录一次
            loginForHasBindedUserAccount();
        } else {
            setState(0);
        }
    }


    /**
     * 自动登录已保存的后台账号
     */
    private void loginForHasBindedUserAccount() {
        // Logs in with the stored account ID and password, showing Logining meanwhile. Error code
        // 10033 maps to LoginPasswordError; any other failure sets network state 2 and
        // LoginNetworkError. On success the device list is loaded.
        Log.e("Connection", "");
        String account = AppSettings.getInstance().getString("AccountUserID", "");
        String pwd = AppSettings.getInstance().getString("AccountUserPwd", "");
        setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_Logining);
        App.getInstance().login(account, pwd, new App.LoginListener() {
            @Override
            public void onFailure(RequestErrorException exception) {
                if (exception.getErrorCode() == 10033) {
                    me.setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginPasswordError);
                } else {
                    setState(2);
                    me.setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginNetworkError);
                }
            }

            @Override
            public void onSuccess() {
                me.setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginSuccess);
                LoadRemoteDevicesByUserAccount();
            }
        });
    }
    //endregion

    //region --局域网搜索

    private void startDiscoverLocalDevices() {
        // Runs a deep LAN scan from the phone's IP only when Wi-Fi is connected, with this
        // instance receiving the found modules. A SocketException from the scan is printed and the
        // status still becomes Discoverying.
        WifiScanner wifiScanner = new WifiScanner(App.getInstance());
        saveRecentlySSID(wifiScanner);

        if (wifiScanner.isWifiConnected()) {
            _dicserver = new DeviceDiscover(wifiScanner.getIpAddress());

            _dicserver.setListener(this);
            try {
                _dicserver.startDeepScan();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            me.setLocalLoadingStatus(LocalLoadingStatus.LocalLoadingStatus_Discoverying);
        }
    }
    //endregion

    //region --DeviceDiscoserListener 实现方法
    @Override
    public void onProgressChanged(DeviceDiscover source, int i) {
    }

    /**
     * Called by DeviceDiscover for each module found; delegates to the private merge.
     */
    @Override
    public void onFoundModule(DeviceDiscover source, welrerio.wifi.library.model.Module module) {

        AppLog.log("ConnectionManager onFoundModule by DeviceDiscover:" + module.getMacAddress() + "," + module.getIp() + "," + module.getModuleId());
        onFoundModule(module);
    }

    @Override
    public void onScanFinished(DeviceDiscover source, HashMap<String, welrerio.wifi.library.model.Module> moduleList) {
        // The source is detached and aborted either way, but the field is cleared only when it
        // still holds this scan, so a newer scan started meanwhile stays referenced.
        source.setListener(null);
        source.abort();
        if (_dicserver == source)
            _dicserver = null;
        me.setLocalLoadingStatus(LocalLoadingStatus.LocalLoadingStatus_Finished);
    }
    //endregion

    public class WifiChangeBroadcastReceiver extends BroadcastReceiver {
        /**
         * Decides whether a connectivity change leaves the network of the current load cycle. With
         * a known SSID, losing the active network or the SSID only sets the flag, the same SSID
         * compared ignoring case is ignored, and a different SSID sets the flag and checks AP
         * mode. With no SSID known, any connected network with a readable SSID sets the flag and
         * checks AP mode.
         */
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            String action = paramAnonymousIntent.getAction();
            if (action == null)
                return;

            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                ConnectivityManager connectivityManager = (ConnectivityManager) paramAnonymousContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager == null) return;

                // Null when the device has no default network.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                // Example: a cycle started on SSID A that moves to B sets the flag and posts an
                // ApModeEvent; moving to a, which differs only in case, does nothing.
                if (!_currentSSID.isEmpty()) {
                    if (info == null) {
                        AppLog.log("");
                        _hasNetWorkChanged = true;
                        return;
                    }
                    WifiScanner wifiScanner = new WifiScanner(App.getInstance());
                    String ssid = wifiScanner.getCurrentSsid();
                    saveRecentlySSID(wifiScanner);
                    if (ssid.isEmpty()) {
                        AppLog.log("");
                        _hasNetWorkChanged = true;
                        return;
                    }

                    if (ssid.equalsIgnoreCase(_currentSSID))  //网络切换前后WiFi一样，不做处理
                        return;

                    AppLog.log("" + ssid + "" + _currentSSID + "");
                } else {
                    if (info == null || !info.isConnected())
                        return;
                    WifiScanner wifiScanner = new WifiScanner(App.getInstance());
                    String ssid = wifiScanner.getCurrentSsid();
                    saveRecentlySSID(wifiScanner);
                    if (ssid == null ||
                            ssid.isEmpty()) {
                        return;
                    }
                    AppLog.log("" + ssid + "");
                }

                // Reached only when the network differs from the cycle's SSID or a first readable
                // SSID appeared; nothing here reloads devices.
                _hasNetWorkChanged = true;

                checkApMode();
            }
        }
    }
}
