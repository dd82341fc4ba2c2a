/*
 * Keeps remote device status in step with the MQTT control use case: it listens for login and
 * connection changes, gives the use case a subscription built from the current login, and queries
 * subscribed devices for their state. Connection state arrives through onStateChanged, device
 * uploads through onDeviceStateUpload, and decoded states go out through DeviceStateCallback.
 * After setSubscribedMacs, retryHandler repeats the state query for devices still not online. The
 * constructor needs the use case to be registered already, and release undoes its registrations.
 */
package com.welrerio.wifi.COMM.mqtt;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.mqtt.lifecycle.UseCaseRegistry;
import com.welrerio.wifi.COMM.mqtt.usecase.command.ClientStateListener;
import com.welrerio.wifi.COMM.mqtt.usecase.command.DeviceStateListener;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttClientState;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttControlUseCase;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceStateUpload;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttSubscription;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.flutter.plugin.LedWifiAppApiManager;

import common.utils.hex.HexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class MqttDeviceManager implements ClientStateListener, DeviceStateListener, Observer {
    private ConnectionManager connectionManager;
    /**
     * Last state received from the use case; isConnected and the retry loop read it.
     */
    private MqttClientState clientState = MqttClientState.DisConnect;
    /**
     * Gates the device-list broadcast in onStateChanged so that it runs once, and again only after
     * a new connect resets it.
     */
    private boolean stateNotified = false;

    private Set<String> pendingMacs = Collections.synchronizedSet(new HashSet<>());
    /**
     * MACs to query and to count as subscribed; it is replaced as a whole by setSubscribedMacs.
     */
    private final List<String> subscribedMacs = new ArrayList<>();
    private DeviceStateCallback stateCallback;
    /**
     * Held in a field so that release can pass the same instance to removeObserver.
     */
    private androidx.lifecycle.Observer<Object> sessionObserver = o -> onSessionChanged(o);


    /**
     * Registers with the connection manager, the use case and the login data, so the control use
     * case must already be in the registry when this runs.
     */
    public MqttDeviceManager(ConnectionManager cm, DeviceStateCallback callback) {
        connectionManager = cm;
        connectionManager.addObserver(this);

        //监听订阅命令和设备状态
        MqttControlUseCase control = UseCaseRegistry.getInstance().get(MqttControlUseCase.class);
        control.addConnectionCallback(this::onSubscriptionChanged);
        control.setStateListener(this);
        control.setClientStateListener(this);
        // observeForever is not tied to a lifecycle, so this observer stays attached until release
        // removes it.
        cm.getMqttClient().loginInfoData.observeForever(sessionObserver);

        stateCallback = callback;
    }

    /**
     * Each login change rebuilds the subscription; the use case ignores a value equal to its
     * current one.
     */
    private void onSessionChanged(Object loginInfo) {
        MqttControlUseCase control = UseCaseRegistry.getInstance().get(MqttControlUseCase.class);
        if (control != null) {
            control.setSubscription(createSubscription());
        }
    }

    /**
     * Clears the observer, the retry messages and both listeners before dropping the connection
     * manager, so no callback reaches this object afterwards.
     */
    public void release() {
        MqttClientProxy client = connectionManager.getMqttClient();
        if (client != null) {
            client.loginInfoData.removeObserver(sessionObserver);
        }
        pendingMacs.clear();
        // A null token removes every pending retry message of this handler.
        retryHandler.removeCallbacksAndMessages(null);
        MqttControlUseCase control = UseCaseRegistry.getInstance().get(MqttControlUseCase.class);
        if (control != null) {
            control.setStateListener(null);
            control.setClientStateListener(null);
        }
        connectionManager.deleteObserver(this);
        connectionManager = null;
    }

    /**
     * On the first state change it sends the subscribed devices that are remote-online to the
     * Flutter side. Later changes only reset the flag on a move into Connected, so the next change
     * after a reconnect broadcasts again. For example, DisConnect then Connected clears the flag,
     * and the next state broadcasts the list.
     */
    @Override
    public void onStateChanged(MqttClientState state) {
        if (!stateNotified) {
            stateNotified = true;
            io.reactivex.Observable.fromIterable(connectionManager.getAllDeviceModules())
                    .filter(deviceInfo -> isOnlineSubscribed(deviceInfo))
                    .toList()
                    .subscribe(list -> LedWifiAppApiManager.notifyDeviceStatusChanged(list));
        } else if (state == MqttClientState.Connected && clientState != state) {
            //断开->连接，重置标记，在需要处再通知设备列表状态
            stateNotified = false;
        }
        // Stored after the comparison above, which needs the previous state.
        clientState = state;

    }


    public boolean isConnected() {
        return clientState == MqttClientState.Connected;
    }

    /**
     * Replaces the whole set, then sends a state query to every MAC in it; two more rounds follow,
     * 7 seconds apart, for those still not online.
     */
    public void setSubscribedMacs(List<String> subscribedMacs) {
        // Locked so the clear and the refill happen as one step.
        synchronized (this) {
            this.subscribedMacs.clear();
            this.subscribedMacs.addAll(subscribedMacs);
        }
        queryDeviceStates();
        // Removes any earlier retry chain so that only one chain of rounds runs.
        retryHandler.removeMessages(-5);
        // arg1 carries the round count, which starts at 1; the handler stops when it reaches 3.
        retryHandler.sendMessageDelayed(Message.obtain(retryHandler, -5, 1, 0), 7000);
    }

    /**
     * True only for a device whose MAC is exactly in the subscribed list and whose remote status
     * is online.
     */
    private boolean isOnlineSubscribed(BaseDeviceInfo deviceInfo) {
        return subscribedMacs.contains(deviceInfo.getMacAddress())
                && deviceInfo.getConnectionStatusRemote() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine;
    }

    /**
     * Returns null when the MQTT client, its login info or the stored login response is missing;
     * the use case treats null as clearing its subscription.
     */
    private MqttSubscription createSubscription() {
        MqttClientProxy client = connectionManager.getMqttClient();
        MQTTLoginInfo loginInfo = client == null ? null : client.getLoginInfo();
        if (loginInfo == null) {
            return null;
        }

        // The + is the single-level wildcard, so one subscription covers every device segment;
        // onReceive later reads that segment as the device MAC.
        String macWildcardTopic = loginInfo.getTopicUuid() + "/+/mh-device";
        String fixedTopic = loginInfo.getTopicUuid() + "/1/mh-control";

        // The user name from the login response becomes the user id of the push protocol.
        LoginResponse response = AppSettings.getInstance().getLoginResponse();
        if (response == null) {
            return null;
        }

        return new MqttSubscription(macWildcardTopic, fixedTopic, response.userName);
    }

    /**
     * Receives the use case's current subscription on connect or subscribe and pushes a freshly
     * built one only when it differs, for example when the session changed while disconnected.
     */
    public void onSubscriptionChanged(MqttSubscription sub) {
        MqttSubscription newSub = createSubscription();
        if (!androidx.core.util.ObjectsCompat.equals(sub, newSub)) {
            UseCaseRegistry.getInstance()
                    .get(MqttControlUseCase.class)
                    .setSubscription(newSub);
        }
    }

    /**
     * A MAC with no known device falls back to the query built with false. RxJava runs
     * fromIterable here on the calling thread, and toList emits one list, even an empty one, which
     * is pushed in a single publish.
     */
    private void queryDeviceStates() {
        io.reactivex.Observable.fromIterable(subscribedMacs)
                .map(mac -> {
                    BaseDeviceInfo info = ConnectionManager.getCurrent()
                            .findDeviceInfoByMacAddress(mac);
                    boolean isE00x = info != null && info.getProtocolInfo().isNewProtocol();
                    byte[] stateQuery = ProtocolCodec.buildStateQuery(isE00x);

                    return new MqttCommand(mac, HexUtil.bytesToHex(stateQuery));
                })
                .toList()
                .subscribe(commandList -> {
                    // pushCommands returns false without sending while the use case has no
                    // subscription.
                    UseCaseRegistry.getInstance()
                            .get(MqttControlUseCase.class)
                            .pushCommands(commandList);
                });
    }

    public void sendStateQuery(List<BaseDeviceInfo> devices) {
        // Each device gets the query matching its protocol, as in queryDeviceStates.
        io.reactivex.Observable.fromIterable(devices)
                .map(device -> new MqttCommand(device.getMacAddress(), HexUtil.bytesToHex(
                        ProtocolCodec.buildStateQuery(device.getProtocolInfo().isNewProtocol()))))
                .toList()
                .subscribe(commandList -> UseCaseRegistry.getInstance()
                        .get(MqttControlUseCase.class)
                        .pushCommands(commandList));
    }

    /**
     * Takes the first device whose MAC matches without regard to case, sets its remote status from
     * the upload, then hands any decoded state to the callback.
     */
    @Override
    public void onDeviceStateUpload(MqttDeviceStateUpload upload) {
        for (BaseDeviceInfo info : connectionManager.getAllDeviceModules()) {
            if (info.getMacAddress().equalsIgnoreCase(upload.getDeviceMac())) {
                if (upload.isOnline()) {
                    info.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                } else {
                    info.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteOffLine);
                }

                // An upload without state data only updates the online status.
                if (upload.getStateData() != null) {
                    byte[] data = HexUtil.hexToBytes(upload.getStateData());
                    // A null result from the decoder means the callback is not called.
                    DeviceState state = ProtocolCodec.StateDecoder.decode(data, true);
                    if (stateCallback != null && state != null) {
                        stateCallback.onDeviceState(info, state);
                    }
                }
                break;
            }
        }
    }

    /**
     * On a remote login change it drops pending retries and resets the subscription for the new
     * login.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg == ConnectionManager.NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged) {
            pendingMacs.clear();
            retryHandler.removeCallbacksAndMessages(null);

            UseCaseRegistry.getInstance()
                    .get(MqttControlUseCase.class)
                    //如果已经设置同样的，会被忽略
                    .setSubscription(createSubscription());
        }
    }

    /**
     * Runs on the main looper. It is a field initializer, so it is created before the constructor
     * body runs.
     */
    @SuppressLint("HandlerLeak")
    private final Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -5) {
                int count = msg.arg1;
                // Example: rounds 1 and 2 send queries and the chain stops at 3; a disconnect also
                // ends the chain.
                if (count >= 3 || !isConnected()) {
                    return;
                }

                // Only subscribed devices that are not yet remote-online are queried again.
                List<BaseDeviceInfo> needQueryDevices = new ArrayList<>();
                for (BaseDeviceInfo info : connectionManager.getAllDeviceModules()) {
                    if(subscribedMacs.contains(info.getMacAddress())
                            && info.getConnectionStatusRemote() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine){
                        needQueryDevices.add(info);
                    }
                }
                // The chain ends as soon as every subscribed device is online.
                if (needQueryDevices.isEmpty()) {
                    return;
                }
                sendStateQuery(needQueryDevices);
                count++;
                sendMessageDelayed(Message.obtain(this, -5, count, 0), 7000);
            }
        }
    };

    /**
     * Receives each decoded state together with the device it belongs to.
     */
    public interface DeviceStateCallback {
        void onDeviceState(BaseDeviceInfo deviceInfo, DeviceState state);
    }
}
