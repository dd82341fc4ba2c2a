/*
 * Bridges Flutter device-control calls to native devices. pushCommand and pushCommandList turn
 * CommInfo entries into FlutterCommandWrap pairs of device and command and hand them to the
 * command sender. Flutter is then answered with a PushCommandResult whose code is 0 on success, or
 * a negative or sender-supplied code on failure. Device targets are matched by MAC address against
 * the current connection manager's devices, while group targets come from mGroupInfos, a cache
 * replaced on each GroupUpdateEvent. Device responses and device-state events go back to Flutter
 * through flutterCallback, which is created when the plugin is attached to an engine.
 */
package com.welrerio.wifi.flutter.plugin;

import common.utils.hex.HexUtil;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.LwlEventBus.Subscribe;
import com.welrerio.wifi.LwlEventBus.ThreadMode;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.bean.DefaultFlutterCommandSender;
import com.welrerio.wifi.flutter.bean.FlutterCommandSender;
import com.welrerio.wifi.flutter.bean.FlutterCommandSender.ResponseListener;
import com.welrerio.wifi.flutter.bean.FlutterCommandSender.SendCommandResult;
import com.welrerio.wifi.flutter.bean.FlutterCommandWrap;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.event.DeviceStateUpdateEvent;
import com.welrerio.wifi.flutter.event.GroupUpdateEvent;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.CommInfo;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.CommandList;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.DeviceAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.DeviceResponseAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.DeviceStateUpdateAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.GroupAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.NativeDeviceControlCallbackApi;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.PushCommandResult;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.RequestDeviceInfoAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.RequestGroupInfoAgreementBean;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages.Result;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessagesSetup;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FlutterNewControlPlugin implements FlutterPlugin, ControlMessages.FlutterDeviceControlApi, ResponseListener {
    /**
     * Failure codes sent to Flutter inside PushCommandResult; success uses 0, and codes from the
     * sender's onError are passed through unchanged.
     */
    private static final int PUSH_COMMAND_FAILED_CODE_UNKNOWN_EXE_TYPE = -1;
    private static final int PUSH_COMMAND_FAILED_CODE_GROUP_INFO_NOT_FOUND = -2;
    private static final int PUSH_COMMAND_FAILED_CODE_DEVICE_INFO_NOT_FOUND = -3;
    private static final int PUSH_COMMAND_FAILED_CODE_PARAM_MISS = -4;
    private static final String TAG = "FlutterNewControlPlugin";
    /**
     * Group cache filled only by onGroupsUpdate; group commands without device ids and
     * requestGroupInfo look up groups here, so before the first update they find no group.
     */
    List<DeviceGroup> mGroupInfos = new ArrayList<>();

    /**
     * The sender is given this plugin, which implements ResponseListener and so onDeviceResponse;
     * onDetachedFromEngine destroys the sender.
     */
    private FlutterCommandSender sender = new DefaultFlutterCommandSender(this);
    /**
     * Created from the binding's messenger on the first attach and kept on later attaches;
     * onDeviceUpdate and onDeviceResponse send through it.
     */
    private NativeDeviceControlCallbackApi flutterCallback;

    private static final String EXE_TYPE_GROUP = "GROUP";
    private static final String EXE_TYPE_DEVICE = "DEVICE";

    /**
     * The code is widened to long to fit the generated result field.
     */
    private PushCommandResult createFailedResult(int failedCode, String msg) {
        PushCommandResult out = new PushCommandResult();
        out.setResultCode((long) failedCode);
        out.setMsg(msg);
        return out;
    }

    /**
     * Success carries code 0 and no message.
     */
    private PushCommandResult createSuccessResult() {
        PushCommandResult out = new PushCommandResult();
        out.setResultCode(0L);
        return out;
    }

    /**
     * For each command, takes the first connected device whose MAC address equals the command's
     * control id. A command with no match adds nothing, so the output can be shorter than the
     * input, e.g. three commands with one unknown id give two wraps.
     */
    private List<FlutterCommandWrap> wrapDeviceCommands(List<CommInfo> commands) {
        List<FlutterCommandWrap> out = new ArrayList<>();
        for (CommInfo i : commands) {
            for (BaseDeviceInfo device : ConnectionManager.getCurrent().getAllDeviceModules()) {
                String cId = device.getMacAddress();
                String controlId = i.getControlId();
                if (cId.equals(controlId)) {
                    out.add(new FlutterCommandWrap(device, i));
                    break;
                }
            }
        }

        return out;
    }

    /**
     * Expands group commands into one wrap per target device. With no device id list, the control
     * id picks a cached group by unique id and every device in it is targeted. With a list, every
     * connected device whose MAC address is in it is targeted and the control id is not used. E.g.
     * a cached group of four devices gives four wraps sharing the same CommInfo.
     */
    private List<FlutterCommandWrap> wrapGroupCommands(List<CommInfo> commands) {
        List<FlutterCommandWrap> out = new ArrayList<>();
        for (CommInfo i : commands) {
            if (i.getDevIds() == null) {
                // 未指定设备 id 时按缓存的组信息查找设备
                for (DeviceGroup g : mGroupInfos) {
                    if (i.getControlId().equals(g.getUniId())) {
                        for (BaseDeviceInfo device : g.getDevices()) {
                            out.add(new FlutterCommandWrap(device, i));
                        }
                        // Only the first cached group with this id is expanded, so a second group
                        // with the same id adds no more wraps.
                        break;
                    }
                }
            } else {
                for (BaseDeviceInfo device : ConnectionManager.getCurrent().getAllDeviceModules()) {
                    if (i.getDevIds().contains(device.getMacAddress())) {
                        out.add(new FlutterCommandWrap(device, i));
                    }
                }
            }
        }

        return out;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Registers on the Flutter event bus so group and device-state events reach this plugin,
        // then passes this plugin as the FlutterDeviceControlApi to ControlMessagesSetup for the
        // binding's messenger.
        FlutterUtil.getFlutterEventBus().register(this);
        if (flutterCallback == null) {
            flutterCallback = new ControlMessages.NativeDeviceControlCallbackApi(binding.getBinaryMessenger());
        }
        ControlMessagesSetup.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Undoes the event-bus registration made on attach and destroys the command sender.
        FlutterUtil.getFlutterEventBus().unregister(this);
        sender.destroy();
    }

    @Override
    public void pushCommand(CommInfo commInfo, Result<PushCommandResult> result) {
        String controlId = commInfo.getControlId();
        String exeType = commInfo.getExeType();
        // Both control id and exe type are required; if either is missing Flutter gets a result
        // with code -4, not an error.
        if (controlId == null || exeType == null) {
            result.success(createFailedResult(PUSH_COMMAND_FAILED_CODE_PARAM_MISS, "param miss!!"));
            return;
        }

        List<FlutterCommandWrap> wrapCommands = null;
        // Exe type is matched exactly and case-sensitively against GROUP and DEVICE; any other
        // value returns code -1 with the type in the message.
        if (EXE_TYPE_GROUP.equals(commInfo.getExeType())) {
            wrapCommands = wrapGroupCommands(Collections.singletonList(commInfo));
        } else if (EXE_TYPE_DEVICE.equals(commInfo.getExeType())) {
            wrapCommands = wrapDeviceCommands(Collections.singletonList(commInfo));
        } else {
            result.success(createFailedResult(PUSH_COMMAND_FAILED_CODE_UNKNOWN_EXE_TYPE, commInfo.getExeType() + " Unknown"));
            return;
        }
        // The result is answered either from the sender's callback when something was wrapped or
        // at once with code -3, which also covers a group id that matches no cached group.
        if (!wrapCommands.isEmpty()) {
            this.sender.send(wrapCommands, new SendCommandResult() {
                @Override
                public void onError(int errorCode, String msg) {
                    // Sender failures are still delivered through result.success, with the
                    // sender's code and message in the payload.
                    result.success(createFailedResult(errorCode, msg));
                }

                @Override
                public void onSuccess() {
                    result.success(createSuccessResult());
                }
            });
        } else {
            result.success(createFailedResult(PUSH_COMMAND_FAILED_CODE_DEVICE_INFO_NOT_FOUND, "Cannot find a device that can send the command"));
        }
    }

    @Override
    public void pushCommandList(CommandList commandList, Result<PushCommandResult> result) {
        // 区分出组和设备发出的命令
        List<CommInfo> deviceCommLists = new ArrayList<>();
        List<CommInfo> groupCommLists = new ArrayList<>();

        // Each entry is parsed as a JSON string of a CommInfo; entries whose exe type is neither
        // GROUP nor DEVICE are dropped without failing the whole list.
        for (Object commInfoStr : commandList.getCommands()) {
            CommInfo commInfo = JsonConverter.getInstance().fromJson((String) commInfoStr, CommInfo.class);
            if (EXE_TYPE_GROUP.equals(commInfo.getExeType())) {
                groupCommLists.add(commInfo);
            } else if (EXE_TYPE_DEVICE.equals(commInfo.getExeType())) {
                deviceCommLists.add(commInfo);
            }
        }

        // 区分完组和设备命令后分别打包成 FlutterCommandWrap 后交由 sender 推送
        List<FlutterCommandWrap> wrapCommands = new ArrayList<>();
        // 打包单设备命令
        if (!deviceCommLists.isEmpty()) {
            // Device commands are wrapped ahead of group commands, so the sender receives them
            // first whatever their order in the incoming list.
            wrapCommands.addAll(wrapDeviceCommands(deviceCommLists));
        }
        // 打包组命令
        if (!groupCommLists.isEmpty()) {
            wrapCommands.addAll(wrapGroupCommands(groupCommLists));
        }
        // 发送命令
        if (!wrapCommands.isEmpty()) {
            // One send covers the whole batch, so a single success or failure answers it; if no
            // entry matched any device, code -3 is returned.
            this.sender.send(wrapCommands, new SendCommandResult() {
                @Override
                public void onError(int errorCode, String msg) {
                    result.success(createFailedResult(errorCode, msg));
                }

                @Override
                public void onSuccess() {
                    result.success(createSuccessResult());
                }
            });
        } else {
            result.success(createFailedResult(PUSH_COMMAND_FAILED_CODE_DEVICE_INFO_NOT_FOUND, "Cannot find a device that can send the command"));
        }
    }

    // --------------------- 与flutter响应的监听------------------

    @Subscribe
    public void onGroupsUpdate(GroupUpdateEvent event) {
        // Replaces the cache wholesale rather than merging, so groups absent from the event are no
        // longer found.
        mGroupInfos.clear();
        mGroupInfos.addAll(event.getUpdateGroups());
    }

    /**
     * Runs on the main thread; each device object is serialized to JSON, the strings are collected
     * into one list, and Flutter gets them as a single update whose reply is ignored.
     */
    @Subscribe(thread = ThreadMode.MAIN_THREAD)
    public void onDeviceUpdate(DeviceStateUpdateEvent event) {
        Observable.fromIterable(event.getUpdateDevices())
                .map(JsonConverter.getInstance()::toJson)
                .toList()
                .subscribe(deviceStrings -> {
                    DeviceStateUpdateAgreementBean updateEvent = new DeviceStateUpdateAgreementBean();
                    updateEvent.setDevices(new ArrayList<>(deviceStrings));
                    flutterCallback.onDeviceUpdate(updateEvent, reply -> {

                    });
                });
    }

    // ----------------------- 响应flutter 设备应答 --------------------

    @Override
    public void onDeviceResponse(String protocol, String devId, byte[] data) {
        // Forwards the channel name and device id to Flutter with the raw bytes hex-encoded by
        // HexUtil under the single key hex; Flutter's reply is ignored.
        DeviceResponseAgreementBean agreementBean = new DeviceResponseAgreementBean();
        agreementBean.setDevId(devId);
        agreementBean.setCommunicationChannel(protocol);

        HashMap map = new HashMap<>();
        map.put("hex", HexUtil.bytesToHex(data));
        agreementBean.setResponseData(map);

        flutterCallback.onReceiveDeviceResponse(agreementBean, reply -> {

        });
    }

    @Override
    public void requestDeviceInfo(RequestDeviceInfoAgreementBean requestBean, Result<DeviceAgreementBean> result) {
        // Finds the first connected device whose MAC address equals the requested id and returns
        // it converted for Flutter; an unknown id throws a RuntimeException instead of answering
        // result.
        String devId = requestBean.getDevId();
        BaseDeviceInfo matchDevice = null;
        for (BaseDeviceInfo deviceInfo : ConnectionManager.getCurrent().getAllDeviceModules()) {
            if (devId.equals(deviceInfo.getMacAddress())) {
                matchDevice = deviceInfo;
                break;
            }
        }
        if (matchDevice == null) {
            throw new RuntimeException(devId + " not found!!");
        }

        result.success(DataTransformationToFlutter.transFormationFromBaseDevice(matchDevice));
    }

    @Override
    public void requestGroupInfo(RequestGroupInfoAgreementBean requestBean, Result<GroupAgreementBean> result) {
        // Searches only the cached groups, so it depends on an earlier GroupUpdateEvent; an
        // unknown id throws instead of answering result.
        String groupId = requestBean.getGroupId();
        DeviceGroup group = null;
        for (DeviceGroup g : mGroupInfos) {
            if (g.getUniId().equals(groupId)) {
                group = g;
                break;
            }
        }
        if (group == null) {
            throw new RuntimeException(groupId + " not found!!");
        }

        result.success(DataTransformationToFlutter.transFormationFromGroupInfo(group));
    }
}
