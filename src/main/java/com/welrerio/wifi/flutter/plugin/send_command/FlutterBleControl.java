/*
 * Routes control commands from Flutter to Bluetooth devices and groups, and pushes device state
 * changes back to Flutter. pushCommand looks up the target by exeType and control id. For a
 * device, sendCommandByDevice fills a FlutterBleWorker.Command according to the entity type: "BLE"
 * uses cmdId and resultId, while "BROADCAST_BLUE" uses network id, mesh address and opcode. It
 * then either requests a reply or only writes. State updates arrive through LiveData observers
 * registered in onAttachedToActivity and are filtered through cacheBroadcastState, a per-MAC cache
 * of the last status and parameters. flutterCallback is created in onAttachedToEngine and must
 * exist before any update is forwarded.
 */
package com.welrerio.wifi.flutter.plugin.send_command;

import androidx.lifecycle.Observer;

import androidx.core.util.Pair;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.bean.ble.BleAppConnectionManager;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.bean.ble.FlutterBleWorker;
import com.welrerio.wifi.flutter.bean.ble.command_callback.BleStateUploadCallback;
import com.welrerio.wifi.flutter.bean.ble.command_callback.SendCommandNoResultCallback;
import com.welrerio.wifi.flutter.bean.ble.command_callback.SendCommandWithResultCallback;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessagesSetup;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Serves Flutter's device-control calls through ControlMessagesSetup and holds the reverse channel
 * used to push state updates to Flutter.
 */
public class FlutterBleControl implements FlutterPlugin, ControlMessages.FlutterDeviceControlApi, ActivityAware {
    private static final String TAG = "FlutterBleControl";
    /**
     * Set in onAttachedToActivity and cleared in onDetachedFromActivity.
     */
    private ActivityPluginBinding activityPluginBinding;

    // region android to flutter callback
    public ControlMessages.NativeDeviceControlCallbackApi flutterCallback;
    // endregion

    private static final String EXE_TYPE_DEVICE = "DEVICE";
    /**
     * Compared with commInfo.getExeType() in pushCommand; any other value is answered with code
     * -9.
     */
    private static final String EXE_TYPE_GROUP = "GROUP";

    /**
     * Keys read from the commInfo.getCmd() map, along with "cmdId", "resultId" and
     * PARAM_WAIT_GATT_RESPONSE.
     */
    private static final String PARAM_CMD_HEX = "hex";
    private static final String PARAM_CMD_OPCODE = "opcode";
    private static final String PARAM_CMD_RESPONSE_COUNT = "responseCount";

    /**
     * App将指令数据发送到蓝牙网络时是否接收gatt响应数据，未指定时不接收
     * true 表示接收gatt响应数据，false：不接收gatt响应数据
     */
    private static final String PARAM_WAIT_GATT_RESPONSE = "waitGattResponse";

    /**
     * The code is widened to long; the codes used in this class are -1 and -9 through -14.
     */
    public ControlMessages.PushCommandResult createFailedResult(int code, String message) {
        ControlMessages.PushCommandResult result = new ControlMessages.PushCommandResult();
        result.setResultCode((long) code);
        result.setMsg(message);
        return result;
    }

    /**
     * Success is code 0 with no message set.
     */
    public ControlMessages.PushCommandResult createSuccessResult() {
        ControlMessages.PushCommandResult result = new ControlMessages.PushCommandResult();
        result.setResultCode(0L);
        return result;
    }

    /**
     * Every failure detected here is answered at once through result; otherwise result is handed
     * to the worker callback that replies once the command completes.
     */
    private void sendCommandByDevice(BleDevice bleDevice, ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        // Commands are refused with -14 while a background connection is in progress.
        if (BleDataSource.getInstance().isBackgroundConnecting()) {
            result.success(createFailedResult(-14, "BackgroundConnecting unable send command"));
            return;
        }
        // The cmd map must contain "hex". A null from hexToBytes is replaced by an empty payload,
        // so the command still goes out with no data.
        byte[] data = common.utils.hex.HexUtil.hexToBytes(commInfo.getCmd().get(PARAM_CMD_HEX).toString());
        if (data == null) {
            data = new byte[0];
        }

        FlutterBleWorker.Command command = new FlutterBleWorker.Command();
        command.data = data;
        boolean isReceiveCallback = false;
        if (Objects.equals(bleDevice.getFlutterDevice().getEntityType(), "BLE")) {
            // responseCount is parsed as a double and truncated, so both "3" and "3.0" give 3; a
            // missing value means no reply is expected.
            int responseCount = commInfo.getCmd().get(PARAM_CMD_RESPONSE_COUNT) == null ? 0 : (int) Double.parseDouble(commInfo.getCmd().get(PARAM_CMD_RESPONSE_COUNT).toString());
            // When Flutter gives no cmdId, it defaults to 10 if replies are expected and to 11
            // otherwise. An explicit cmdId must be an integer string.
            int cmdId = commInfo.getCmd().get("cmdId") == null ? (responseCount > 0 ? 10 : 11) : Integer.parseInt(commInfo.getCmd().get("cmdId").toString());
            command.cmdId = cmdId;
            if (responseCount > 0) {
                // A missing resultId defaults to cmdId narrowed to a byte; cmdId 10 gives 10, and
                // cmdId 300 gives 44.
                command.resultId = commInfo.getCmd().get("resultId") == null ? (byte) cmdId : Byte.parseByte(commInfo.getCmd().get("resultId").toString());
                isReceiveCallback = true;
            }
        } else if (Objects.equals(bleDevice.getFlutterDevice().getEntityType(), "BROADCAST_BLUE")) {
            // Broadcast devices need the app-wide broadcast network id; without one the call fails
            // with -10.
            Long networkId = BleDataSource.getInstance().getFlutterAppData().getBroadcastBluetoothNetwork();
            if (networkId == null) {
                result.success(createFailedResult(-10, "NetworkId not found!"));
                return;
            }
            // The opcode goes through double, then int, then byte, so "2.0" gives 2 and "200"
            // gives -56.
            byte opcode = (byte) Double.parseDouble(commInfo.getCmd().get(PARAM_CMD_OPCODE).toString());
            // The cast assumes every BROADCAST_BLUE device wraps a NonConnectHBDevice.
            NonConnectHBDevice loadDevice = (NonConnectHBDevice) bleDevice.getLibDevice();
            command.networkId = networkId.intValue();
            command.meshAddress = loadDevice.getMeshAddress();
            command.opcode = opcode;
        } else {
            // Any other entity type leaves no command, and the check below answers -11.
            command = null;
        }
        if (command == null) {
            result.success(createFailedResult(-11, "Unknown device"));
            return;
        }

        String entityType = bleDevice.getFlutterDevice().getEntityType();
        String mac = bleDevice.getFlutterDevice().getMac();

        SendCommandWithResultCallback sendCommandWithResultCallback;
        // A BLE hex starting with "81", or a cmdId of 0xFFFF (65535), is treated as a state query.
        // Both ids are forced to 10 and a reply is always awaited through BleStateUploadCallback.
        if ((Objects.equals(entityType, "BLE")
                && commInfo.getCmd().get(PARAM_CMD_HEX).toString().startsWith("81"))
                || command.cmdId == 0xFFFF) {
            command.cmdId = 10;
            command.resultId = 10;
            cacheBroadcastState.remove(mac);/*添加此处,强制手机给设备发情将指令后,都针对此条信息刷新设备显示状态*/
            sendCommandWithResultCallback = new BleStateUploadCallback(command.cmdId, mac, this, result);
            isReceiveCallback = true;
        } else {
            // The fourth argument is true exactly when cmdId was defaulted rather than supplied by
            // Flutter.
            sendCommandWithResultCallback = new SendCommandWithResultCallback(
                    command.cmdId,
                    mac,
                    this,
                    commInfo.getCmd().get("cmdId") == null,
                    result);
        }

        // waitGattResponse is false when absent; Boolean.parseBoolean accepts "true" in any letter
        // case.
        boolean hasCallback = commInfo.getCmd().get(PARAM_WAIT_GATT_RESPONSE) != null
                && Boolean.parseBoolean(commInfo.getCmd().get(PARAM_WAIT_GATT_RESPONSE).toString());
        FlutterBleWorker bleWorker = BleDataSource.getInstance().getBleWorker();
        // Commands that expect a device reply go through request with the result-matching
        // callback; all others are plain writes.
        if (isReceiveCallback) {
            bleWorker.request(entityType, mac, command, hasCallback, sendCommandWithResultCallback);
        } else {
            bleWorker.write(entityType, mac, command, hasCallback,
                    new SendCommandNoResultCallback(result, this));
        }

        /*手动连接，后台定时断开重置操作开始*/
        ConnectionManager current = ConnectionManager.getCurrent();
        // The background disconnect timer for this device is reset after every dispatch, but only
        // when the current connection manager is a BleAppConnectionManager.
        if (current instanceof BleAppConnectionManager) {
            ((BleAppConnectionManager) current).disconnectBackgroundTimerReset(bleDevice.getFlutterDevice().getProductId(), bleDevice.getFlutterDevice().getMac());
        }
        /*手动连接，后台定时断开重置操作结束*/
    }

    /**
     * An unknown device id yields one immediate -12 result. A known device is sent nothing until
     * subscription, and then its source emits the single result and completes.
     */
    private Observable<ControlMessages.PushCommandResult> createDeviceSendSource(ControlMessages.CommInfo commInfo, String deviceId) {
        BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(deviceId);
        if (bleDevice == null) {
            return Observable.just(createFailedResult(-12, "Device: " + deviceId + " message not found!"));
        }
        return Observable.create(new ObservableOnSubscribe<ControlMessages.PushCommandResult>() {
            @Override
            public void subscribe(ObservableEmitter<ControlMessages.PushCommandResult> e) {
                // Each reply from the send emits the result and then completes the stream.
                sendCommandByDevice(bleDevice, commInfo, (result) -> {
                    e.onNext(result);
                    e.onComplete();
                });
            }
        });
    }

    /**
     * Only "BLE" and "BROADCAST_BLUE" groups are handled.
     */
    private void sendCommandByGroup(FlutterAppData.FlutterGroup group, ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        if (Objects.equals(group.getEntityType(), "BLE")) {
            // One source is built per member device id, and the list is merged, so every member is
            // sent its command when the merge subscribes. Per-device results are ignored: a group
            // of three with one missing member still reports success once all three sources
            // complete. Any stream error reports -1.
            Observable.fromIterable(group.getGroupDevices())
                    .map(deviceId -> createDeviceSendSource(commInfo, deviceId))
                    .toList()
                    .toObservable()
                    .flatMap(Observable::merge)
                    .doOnComplete(() -> result.success(createSuccessResult()))
                    .subscribe(
                    CommandResult -> {

                    },
                    e -> result.success(createFailedResult(-1, "Unknown error"))
            );
        } else if (Objects.equals(group.getEntityType(), "BROADCAST_BLUE")) {
            // A broadcast group is addressed as a whole, so it needs its group address (-13) and
            // the network id (-10).
            if (group.getGroupAddress() == null) {
                result.success(createFailedResult(-13, "Unknown groupAddress!"));
                return;
            }
            Long networkId = BleDataSource.getInstance().getFlutterAppData().getBroadcastBluetoothNetwork();
            if (networkId == null) {
                result.success(createFailedResult(-10, "NetworkId not found!"));
                return;
            }
            byte opcode = (byte) Double.parseDouble(commInfo.getCmd().get(PARAM_CMD_OPCODE).toString());
            byte[] data = common.utils.hex.HexUtil.hexToBytes(commInfo.getCmd().get(PARAM_CMD_HEX).toString());
            // The shift binds tighter than the OR, so the group address gets bit 31 set; address 5
            // becomes 0x80000005, which is negative as an int.
            int meshAddress = Integer.parseInt(group.getGroupAddress().toString()) | 1 << 31;
            FlutterBleWorker.Command command = new FlutterBleWorker.Command();
            command.opcode = opcode;
            command.data = data;
            command.meshAddress = meshAddress;
            command.networkId = networkId.intValue();
            // The broadcast write has no MAC because it targets the group's mesh address, and it
            // does not wait for a GATT response.
            BleDataSource.getInstance().getBleWorker().write(group.getEntityType(), null, command,
                    new SendCommandNoResultCallback(result, this));
        }
    }

    /**
     * The observer fields are fixed instances so that the same references can be removed in
     * onDetachedFromActivity.
     */
    private final Observer<BaseDevice> deviceUpdateObserver = this::onDeviceUpdate;

    /**
     * Only the Pause state matters: the cache is dropped and the state of every device is re-sent
     * to Flutter.
     */
    private final Observer<FlutterBleWorker.DisBoardState> disBoardStateObserver = state -> {
        if (state == FlutterBleWorker.DisBoardState.Pause) {
            clearCacheState();
            onDisBoardPause();
        }
    };

    /**
     * Any data refresh empties the cache, so the next update for each device is forwarded.
     */
    private final Observer<Object> syncDataObserver = o -> clearCacheState();

    /**
     * Keyed by MAC address, holding the last forwarded status and parameter bytes for ZGHBDevice
     * and NonConnectHBDevice updates.
     */
    private final Map<String, Pair<Status, byte[]>> cacheBroadcastState = new HashMap<>();

    /**
     * Returns true when nothing is cached for the MAC, when the status object differs, or when the
     * parameter bytes differ.
     */
    private boolean checkNeedNotifyUpdate(BaseDevice baseDevice) {
        byte[] params = null;
        if (baseDevice instanceof NonConnectHBDevice) {
            params = ((NonConnectHBDevice) baseDevice).getParams();
        } else if (baseDevice instanceof ZGHBDevice) {
            params = ((ZGHBDevice) baseDevice).getState();
        }
        Pair<Status, byte[]> oldData = cacheBroadcastState.get(baseDevice.getMacAddress());
        // Arrays.equals treats two null arrays as equal, and other device types are never cached,
        // so they always pass this check.
        return oldData == null || oldData.first != baseDevice.isStatus() || !Arrays.equals((byte[]) oldData.second, params);
    }

    public void onDeviceUpdate(BaseDevice baseDevice) {
        if (!checkNeedNotifyUpdate(baseDevice)) {
            return;
        }
        // The cache is written before forwarding, so an identical repeat update is suppressed.
        if (baseDevice instanceof ZGHBDevice) {
            cacheBroadcastState.put(baseDevice.getMacAddress(), Pair.create(baseDevice.isStatus(), ((ZGHBDevice) baseDevice).getState()));
        } else if (baseDevice instanceof NonConnectHBDevice) {
            cacheBroadcastState.put(baseDevice.getMacAddress(), Pair.create(baseDevice.isStatus(), ((NonConnectHBDevice) baseDevice).getParams()));
        }
        // refresh
        BleDataSource.getInstance().refreshLibData(baseDevice);
        // notify
        BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(baseDevice.getMacAddress());
        // Updates for devices with no BleDevice entry, or whose BleDevice holds no device, update
        // the cache and library data but are not sent to Flutter.
        if (bleDevice == null || !bleDevice.haveDevice()) {
            return;
        }
        ControlMessages.DeviceStateUpdateAgreementBean deviceState = new ControlMessages.DeviceStateUpdateAgreementBean();
        // A single-entry list holding the device as a JSON string.
        List devices = new ArrayList<>();
        devices.add(JsonConverter.getInstance().toJson(DataTransformationToFlutter.transFormationBleDevice(bleDevice)));
        deviceState.setDevices(devices);
        // Requires onAttachedToEngine to have run; Flutter's reply is ignored.
        flutterCallback.onDeviceUpdate(deviceState, aVoid -> {

        });
    }

    /**
     * Sends all known devices in one batch; nothing is sent when no app data is loaded.
     */
    private void onDisBoardPause() {
        FlutterAppData flutterAppData = BleDataSource.getInstance().getFlutterAppData();
        if (flutterAppData == null) {
            return;
        }
        Observable.fromIterable(flutterAppData.getDevices())
                .map(device -> {
                    // Each device is wrapped with a null library device before transformation.
                    ControlMessages.DeviceAgreementBean dataBean = DataTransformationToFlutter.transFormationBleDevice(new BleDevice(device, null));
                    return JsonConverter.getInstance().toJson(dataBean);
                })
                .toList()
                .subscribe(devices -> {
                    ControlMessages.DeviceStateUpdateAgreementBean deviceState = new ControlMessages.DeviceStateUpdateAgreementBean();
                    deviceState.setDevices(new ArrayList(devices));
                    flutterCallback.onDeviceUpdate(deviceState, aVoid -> {

                    });
                });
    }

    public void clearCacheState() {
        cacheBroadcastState.clear();
    }

    /**
     * The callback channel is created only once, even across repeated engine attachments, and this
     * object is registered as the handler for Flutter's calls.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        if (flutterCallback == null) {
            flutterCallback = new ControlMessages.NativeDeviceControlCallbackApi(binding.getBinaryMessenger());
        }
        ControlMessagesSetup.setup(binding.getBinaryMessenger(), this);
    }

    /**
     * Nothing is unregistered on engine detach.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }

    /**
     * observeForever has no lifecycle owner, so these observers stay active until
     * onDetachedFromActivity removes them.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityPluginBinding = binding;
        BleDataSource.getInstance().getBleWorker().disBoardStateLiveData.observeForever(disBoardStateObserver);
        BleDataSource.getInstance().getBleWorker().updateDevice.observeForever(deviceUpdateObserver);
        BleDataSource.getInstance().refreshLiveData.observeForever(syncDataObserver);
    }

    /**
     * On a configuration change only the cache is cleared; the observers stay registered.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        cacheBroadcastState.clear();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        cacheBroadcastState.clear();
    }

    /**
     * Removes the three observers registered on attach and resets the binding and the cache.
     */
    @Override
    public void onDetachedFromActivity() {
        BleDataSource.getInstance().getBleWorker().disBoardStateLiveData.removeObserver(disBoardStateObserver);
        BleDataSource.getInstance().getBleWorker().updateDevice.removeObserver(deviceUpdateObserver);
        BleDataSource.getInstance().refreshLiveData.removeObserver(syncDataObserver);
        activityPluginBinding = null;
        cacheBroadcastState.clear();
    }

    /**
     * pushCommandList passes a result that drops every reply.
     */
    @Override
    public void pushCommand(ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        // A null result is tolerated only in the not-found and unknown-type branches; a missing
        // device or group gives -11.
        if (Objects.equals(commInfo.getExeType(), EXE_TYPE_DEVICE)) {
            BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(commInfo.getControlId());
            if (bleDevice != null) {
                sendCommandByDevice(bleDevice, commInfo, result);
            } else if (result != null) {
                result.success(createFailedResult(-11, "Not found device: " + commInfo.getControlId()));
            }
        } else if (Objects.equals(commInfo.getExeType(), EXE_TYPE_GROUP)) {
            FlutterAppData.FlutterGroup group = null;
            // The first group whose id matches the control id is used.
            for (FlutterAppData.FlutterGroup item : BleDataSource.getInstance().getFlutterAppData().getGroups()) {
                if (Objects.equals(item.getGroupId(), commInfo.getControlId())) {
                    group = item;
                    break;
                }
            }
            if (group != null) {
                sendCommandByGroup(group, commInfo, result);
            } else if (result != null) {
                result.success(createFailedResult(-11, "Not found group: " + commInfo.getControlId()));
            }
        } else if (result != null) {
            result.success(createFailedResult(-9, "Unknown exeType: " + commInfo.getExeType()));
        }
    }

    /**
     * Each entry must be a JSON string decoding to a CommInfo. Success is reported right after the
     * commands are dispatched, not after they complete.
     */
    @Override
    public void pushCommandList(ControlMessages.CommandList commandList, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        for (Object commInfoMessage : commandList.getCommands()) {
            ControlMessages.CommInfo commInfo = JsonConverter.getInstance().fromJson((String) commInfoMessage, ControlMessages.CommInfo.class);
            pushCommand(commInfo, ignored -> { });
        }
        result.success(createSuccessResult());
    }

    /**
     * An unknown device id throws instead of answering the result.
     */
    @Override
    public void requestDeviceInfo(ControlMessages.RequestDeviceInfoAgreementBean arg, ControlMessages.Result<ControlMessages.DeviceAgreementBean> result) {
        BleDevice device = BleDataSource.getInstance().getBleDevice(arg.getDevId());
        if (device == null) {
            throw new RuntimeException("Not found device: " + arg.getDevId());
        }
        result.success(DataTransformationToFlutter.transFormationBleDevice(device));
    }

    /**
     * Groups are matched linearly by id, and an unknown id throws instead of answering.
     */
    @Override
    public void requestGroupInfo(ControlMessages.RequestGroupInfoAgreementBean arg, ControlMessages.Result<ControlMessages.GroupAgreementBean> result) {
        FlutterAppData.FlutterGroup group = null;
        for (FlutterAppData.FlutterGroup item : BleDataSource.getInstance().getFlutterAppData().getGroups()) {
            if (Objects.equals(item.getGroupId(), arg.getGroupId())) {
                group = item;
                break;
            }
        }
        if (group == null) {
            throw new RuntimeException("Not found group : " + arg.getGroupId());
        }
        result.success(DataTransformationToFlutter.transFormationFlutterGroup(group));
    }
}
