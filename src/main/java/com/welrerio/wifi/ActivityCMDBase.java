/*
 * Gives a screen for controlling a group of lighting devices by turning user settings into command
 * packages, sending them over the local link or HTTP, and mirroring the new state onto the cached
 * device objects. onCreate resolves the MAC list from the launching intent into devices and splits
 * them into a local list (Wi-Fi or BLE) and a remote-only list; every send method reads those two
 * lists. onStart creates a PeriodicQuerySender and onStop can stop it; while that sender is null,
 * sendCommandPackage and dispatchCommandPackage drop everything. Packages sent with queueing go
 * through the sender, others are written straight to ConnectionManager, and remote packages go
 * through sendCommandsViaHttp.
 */
package com.welrerio.wifi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import common.utils.hex.HexUtil;

import welrerio.wifi.library.result.Result2;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOverDuraion;
import com.welrerio.wifi.COMM.Protocol.DataModelCommand;
import com.welrerio.wifi.COMM.Protocol.ColorFloatCommand;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.IntParamCommand;
import com.welrerio.wifi.COMM.Protocol.DoubleParamCommand;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.DeviceCommand;
import com.welrerio.wifi.COMM.Protocol.IndexedLevelCommand;
import com.welrerio.wifi.COMM.Protocol.ChannelMapCommand;
import com.welrerio.wifi.COMM.Protocol.BrightnessCommand;
import com.welrerio.wifi.COMM.Protocol.SwitchCommand;
import com.welrerio.wifi.COMM.Protocol.LevelCommand;
import com.welrerio.wifi.COMM.Protocol.DelayCommand;
import com.welrerio.wifi.COMM.Protocol.DualLevelCommand;
import com.welrerio.wifi.COMM.Protocol.ChannelValuesCommand;
import com.welrerio.wifi.COMM.Protocol.ColorParamsCommand;
import com.welrerio.wifi.COMM.Protocol.FloatParamCommand;
import com.welrerio.wifi.COMM.Protocol.StaticColorfulCommand;
import com.welrerio.wifi.COMM.PeriodicQuerySender;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.CustomMode;
import com.welrerio.wifi.Data.model.DataModel;
import com.welrerio.wifi.Data.model.ModeColor;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;

public class ActivityCMDBase extends ActivityBase {

    /**
     * Lets the anonymous completion callback in sendDataModel reach this activity without
     * qualifying this.
     */
    ActivityCMDBase activity = this;

    /**
     * MAC addresses read from the GROUP_DEVICE_MAC extra in onCreate; null if the intent carried
     * none.
     */
    private ArrayList<String> groupMacs;
    /**
     * The running periodic sender, or null between stopQuery and the next restartQuery; the send
     * paths check it first.
     */
    protected PeriodicQuerySender query;
    /**
     * Devices resolved from groupMacs in onCreate; MACs that ConnectionManager cannot find are
     * left out, so this can be shorter than groupMacs.
     */
    private ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
    /**
     * Starts at 255 and is lowered in onCreate to the smallest device level; for levels 80 and 40
     * it ends at 40.
     */
    private int minLevel = 255;
    /**
     * Defaults to 5, matching the default used when the WIRING_TYPE extra is absent.
     */
    private int wiringType = 5;
    /**
     * Set in onCreate to true only if every resolved device reports isConnected.
     */
    private boolean allConnected = false;
    private boolean allCapable = false;
    private String deviceTitle = "";
    private int deviceType;
    /**
     * Devices online over Wi-Fi or BLE, filled in onCreate and read by every send method.
     */
    protected ArrayList<BaseDeviceInfo> localDevices = new ArrayList<>();
    /**
     * Devices reachable only through the server, filled in onCreate; commands reach them over
     * HTTP.
     */
    protected ArrayList<BaseDeviceInfo> remoteDevices = new ArrayList<>();

    /**
     * Read in onStop; when false the query keeps running after the screen stops.
     */
    private boolean autoStopQuery = true;

    /**
     * Passed as the HTTP completion callback in sendCommandPackage to close the loading dialog
     * that method opened.
     */
    private void refreshAfterCommand() {
        dismissLoading();
    }

    /**
     * Writes each item with data straight to its device, skipping the queue and the isFinishing
     * check; the periodic sender calls this whenever it fires.
     */
    public void sendCommandItems(CommandPackage commandPackage) {
        for (CommandPackage.CommandItem commandItem : commandPackage.getDeviceCommandItems()) {
            if (commandItem.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(commandItem.device, commandItem.data);
            }
        }
    }

    /**
     * Same routing as sendCommandPackage, but remote packages are sent without a loading dialog
     * and with no completion callback.
     */
    public void dispatchCommandPackage(CommandPackage wifiCommandPackage, CommandPackage remoteCommandPackage, boolean immediately) {

        // Nothing is sent while the activity is finishing or before a query exists, which also
        // drops the remote package.
        if (isFinishing()) return;

        if (query == null) return;

        if (immediately) {
            // Queued packages go out when the periodic sender fires, which then calls
            // sendCommandItems.
            query.addCommandPackageToQuery(wifiCommandPackage);
        } else {
            for (CommandPackage.CommandItem commandItem : wifiCommandPackage.getDeviceCommandItems()) {
                if (commandItem.data != null) {
                    ConnectionManager.getCurrent().sendDataByDevice(commandItem.device, commandItem.data);
                }
            }
        }


        if (remoteCommandPackage != null) {
            sendCommandsViaHttp(remoteCommandPackage, null);
        }
    }

    /**
     * Sends one request and reports the reply through responseCallback: over the local link for
     * Wi-Fi and BLE devices, through the server for remote-only ones. For any other status no
     * callback is ever invoked.
     */
    public void requestDeviceData(Context context,
                                  BaseDeviceInfo device,
                                  byte[] data,
                                  int timeout,
                                  ResponseCallback<byte[]> responseCallback) {

        if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            // The blocking send-and-wait runs on a background thread, and the result is handled on
            // the main thread in onPostExecute.
            new AsyncTask<BaseDeviceInfo, Void, Result2<byte[]>>() {

                @Override
                protected Result2<byte[]> doInBackground(BaseDeviceInfo... baseDeviceInfos) {
                    return DeviceProtocol.sendAndWaitResponse(
                            baseDeviceInfos[0],
                            data,
                            timeout,
                            5000);
                }

                @Override
                protected void onPostExecute(Result2<byte[]> result) {
                    // A result code of 0 counts as success; any other code is passed to onError
                    // with the result message.
                    if (result.getCode() == 0) {
                        responseCallback.onSuccess(result.getData());
                    } else {
                        responseCallback.onError(result.getMessage(), result.getCode());
                    }
                    super.onPostExecute(result);
                }
            }.execute(device);

        } else if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            // The server replies with a hex string, which is decoded to bytes before onSuccess;
            // request errors go to onError with their error code.
            ServerApi.sendHexRequest(device.getMacAddress(), data, timeout)
                    .subscribe(s -> responseCallback.onSuccess(HexUtil.hexToBytes(s)), new RequestErrorCallback() {
                        @Override
                        public void onRequestError(RequestErrorException e) {
                            responseCallback.onError(e.getMessage(), e.getErrorCode());
                        }
                    });

        }
    }

    /**
     * 设置页面停止时是否自动停止发送询问
     */
    public void setAutoStopQuery(boolean autoStopQuery) {
        this.autoStopQuery = autoStopQuery;
    }

    /**
     * 开始查询
     */
    public void startQuery() {
        // Polls every 100 with a loop count of 1; both values are passed unchanged to
        // StartSendQuery.
        restartQuery(100, 1);
    }

    /**
     * 开始查询
     */
    public void restartQuery(int intervalTime, int loopCount) {
        // Stops the old sender first so two senders never run at once after a restart.
        if (query != null) {
            query.stop();
            query = null;
        }

        // Each time the sender fires, the package it hands back is written directly to the
        // devices.
        query = new PeriodicQuerySender() {
            @Override
            public void TimeToSendCommandPackageBase(CommandPackage wifiCommandPackage) {
                sendCommandItems(wifiCommandPackage);
            }
        };
        query.StartSendQuery(intervalTime, loopCount);
    }

    /**
     * 停止查询
     */
    public void stopQuery() {
        // Setting query to null makes sendCommandPackage and dispatchCommandPackage drop further
        // commands until the next restart.
        if (query != null) {
            query.stop();
            query = null;
        }
    }

    public boolean isAllConnected() {
        return allConnected;
    }

    public ArrayList<String> getGroupMacs() {
        return groupMacs;
    }

    public String getDeviceTitle() {
        getTitle();
        return deviceTitle;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public ArrayList<BaseDeviceInfo> getDevices() {
        return devices;
    }

    public ArrayList<BaseDeviceInfo> getLocalDevices() {
        // The field is initialized at declaration and filled in onCreate, so the rebuild below
        // runs only if the field has been set to null; it then reselects Wi-Fi and BLE devices
        // from devices.
        if (localDevices != null) return localDevices;
        localDevices = new ArrayList<>();
        for (BaseDeviceInfo info :
                devices) {
            if (info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi
                    || info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
                localDevices.add(info);
            }
        }
        return localDevices;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public ArrayList<BaseDeviceInfo> getRemoteDevices() {
        // As with getLocalDevices, the list is rebuilt from devices only after the field has been
        // set to null, keeping only remote-only devices.
        if (remoteDevices != null) return remoteDevices;
        remoteDevices = new ArrayList<>();
        for (BaseDeviceInfo info :
                devices) {
            if (info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                remoteDevices.add(info);
            }
        }
        return remoteDevices;
    }

    public int getWiringType() {
        return wiringType;
    }

    /**
     * The local package is always built, but sent directly rather than queued. Remote devices get
     * a command only when immediately is true and at least one remote device exists.
     */
    public void sendChannelValues(int[] levels, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new ChannelValuesCommand(wifiDevices, levels);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new ChannelValuesCommand(remoteDevices, levels);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);
    }

    /**
     * After sending, the cached mode of each target is set to 95. Remote devices are updated only
     * when they were actually sent the command, so the cache stays in line with what was
     * transmitted.
     */
    public void sendColorParams(boolean isPlay, int speed, int red, int green, int blue, int white, int program, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new ColorParamsCommand(wifiDevices, isPlay, speed, red, green, blue, white, program);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new ColorParamsCommand(remoteDevices, isPlay, speed, red, green, blue, white, program);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setCurrentMode((byte) 95);
        }

        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setCurrentMode((byte) 95);
            }
        }
    }

    /**
     * Level changes are queued on the periodic sender instead of written directly. When
     * immediately is false, remote devices keep their old cached level because they were not sent
     * anything.
     */
    public void sendLevel(int level, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new LevelCommand(wifiDevices, level);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new LevelCommand(remoteDevices, level);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, true);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setLevel(level);
        }
        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setLevel(level);
            }
        }
    }

    /**
     * Controllers of type Ctrl_RGBW_UFO_0x04 store both levels, while every other device stores
     * only level1 as its level.
     */
    public void sendDualLevel(int level1, int level2, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new DualLevelCommand(wifiDevices, level1, level2);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new DualLevelCommand(remoteDevices, level1, level2);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);

        for (BaseDeviceInfo info : wifiDevices) {
            if (info instanceof Ctrl_RGBW_UFO_0x04) {
                ((Ctrl_RGBW_UFO_0x04) info).setDualLevel(level1, level2);
            } else {
                info.setLevel(level1);
            }
        }
        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                if (info instanceof Ctrl_RGBW_UFO_0x04) {
                    ((Ctrl_RGBW_UFO_0x04) info).setDualLevel(level1, level2);
                } else {
                    info.setLevel(level1);
                }
            }
        }
    }

    /**
     * Queued like sendLevel, and the cached indexed level is updated only on devices that were
     * targeted.
     */
    public void sendIndexedLevel(int level, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new IndexedLevelCommand(wifiDevices, level);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new IndexedLevelCommand(remoteDevices, level);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, true);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setIndexedLevel(level);
        }
        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setIndexedLevel(level);
            }
        }
    }

    /**
     * Builds a fixed 16-entry colour array from mode colours numbered 1 to 16 and sends it as a
     * channel map. A missing entry stays 0; for example, if only colours 1 and 3 exist, slots 0
     * and 2 hold their colours and all others are 0.
     */
    public void sendModelChannels(CustomMode customMode, boolean immediately) {

        int[] colors = new int[16];

        for (int i = 0; i < 16; ++i) {
            ModeColor modeColor = customMode.getModeColor(i + 1);

            if (modeColor != null) {
                colors[i] = modeColor.getColor();
            }
        }

        int colorsCount = customMode.getColorsCount();
        int colorsIndex = customMode.getColorsIndex();


        sendChannelMap(colors, colorsCount, colorsIndex, immediately);


    }

    /**
     * Sent directly, not queued; targeted devices then record mode 96, the same value
     * sendDataModel uses.
     */
    public void sendChannelMap(int[] colorIds,
                               int colorsCount, int colorsIndex,
                               boolean immediately) {

        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();


        CommandPackage wifiCommandPackage = new ChannelMapCommand(wifiDevices, colorIds, colorsCount, colorsIndex);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new ChannelMapCommand(remoteDevices, colorIds, colorsCount, colorsIndex);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setCurrentMode((byte) 96);
        }

        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setCurrentMode((byte) 96);
            }
        }
    }

    /**
     * Unlike the other senders, this one ignores the query and always builds the remote package,
     * even for an empty remote list. A loading dialog stays open until sendCommandListsAsync
     * reports completion.
     */
    public void sendDataModel(DataModel dataModel) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new DataModelCommand(wifiDevices, dataModel);
        CommandPackage remoteCommandPackage = new DataModelCommand(remoteDevices, dataModel);


        showLoadingWithMessage(getString(R.string.txt_Loading));
        ArrayList<CommandPackage> sendPackages = new ArrayList<>();
        sendPackages.add(wifiCommandPackage);
        ArrayList<CommandPackage> httpPackages = new ArrayList<>();
        httpPackages.add(remoteCommandPackage);

        // Both lists hold one package each; the callback only closes the loading dialog.
        sendCommandListsAsync(sendPackages, httpPackages, new CompletionCallback() {
            @Override
            public void onComplete() {
                activity.dismissLoading();
            }
        });

        for (BaseDeviceInfo info : wifiDevices) {
            info.setCurrentMode((byte) 96);
        }

        // Remote devices are marked whenever the list is non-empty, since the remote package was
        // always sent.
        if (remoteDevices.size() > 0) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setCurrentMode((byte) 96);
            }
        }

    }

    /**
     * The parameter id is also stored as the cached mode, truncated to a byte; an id of 300 would
     * be stored as 44.
     */
    public void sendFloatParam(int paramId, float value, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new FloatParamCommand(wifiDevices, paramId, value);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new FloatParamCommand(remoteDevices, paramId, value);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setCurrentMode((byte) paramId);
        }

        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setCurrentMode((byte) paramId);
            }
        }
    }

    /**
     * Local devices only, queued. The flag is false and the step is 0, with the three timing
     * values passed as given.
     */
    public void sendDelayCommand(int delayMilliseconds, int onMilliseconds, int offMilliseconds) {

        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();

        // Argument order: target list, flag, step, delay, on time, off time.
        CommandPackage wifiCommandPackage = new DelayCommand(
                wifiDevices,
                false,
                0,
                delayMilliseconds,
                onMilliseconds,
                offMilliseconds);

        sendCommandPackage(wifiCommandPackage, null, true);
    }

    /**
     * Resolves the devices, reads the extras, and builds the local and remote lists plus the group
     * flags in one pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        groupMacs = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        if (groupMacs != null) {
            for (String mac : groupMacs) {
                // Without a current ConnectionManager no MAC resolves, so devices stays empty and
                // the screen closes below.
                if (ConnectionManager.getCurrent() != null) {
                    BaseDeviceInfo info = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
                    if (info != null) devices.add(info);
                }
            }
        }
        deviceType = intent.getIntExtra("DEVICE_TYPE", 0);
        wiringType = intent.getIntExtra("WIRING_TYPE", 5);
        deviceTitle = intent.getStringExtra("DEVICE_TITLE");

        // Both flags start true and are cleared by the first device that fails the check; with no
        // devices they stay true, but the screen then finishes.
        allConnected = true;
        allCapable = true;
        for (BaseDeviceInfo info : devices) {
            if (info.getLevel() < minLevel) {
                minLevel = info.getLevel();
            }
            // A device whose status is neither local nor remote-only lands in neither list and
            // receives no commands.
            if (info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)
                localDevices.add(info);
            if (info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)
                remoteDevices.add(info);
            if (!info.isConnected()) allConnected = false;
            if (!info.isCapable()) allCapable = false;
        }
        // With no resolvable device the user is told so and the activity finishes; query stays
        // null, so later sends are dropped.
        if (devices.size() == 0) {
            Toast.makeText(App.getContext(), getString(R.string.enter_control_no_device), Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    @Override
    public void onStart() {
        // The query is created before super.onStart, so it already exists when the rest of the
        // start sequence runs.
        startQuery();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops polling only when autoStopQuery is still true.
        if (autoStopQuery) stopQuery();
    }

    /**
     * Local devices only, queued. The flag is true, the step is given, the delay and on values are
     * 0, and the reduction value fills the last slot that sendDelayCommand uses for the off time.
     */
    public void sendDelayOn(int stepMilliseconds, int milliAmpsReductionValue) {

        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();

        CommandPackage wifiCommandPackage = new DelayCommand(
                wifiDevices,
                true,
                stepMilliseconds,
                0,
                0,
                milliAmpsReductionValue);
        sendCommandPackage(wifiCommandPackage, null, true);
    }


    /**
     * Sends brightness without touching any cached device state, unlike sendLevel.
     */
    public void sendBrightnessOnly(int brightness, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new BrightnessCommand(wifiDevices, brightness);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new BrightnessCommand(remoteDevices, brightness);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);
    }

    /**
     * Sent directly; the cached power flag changes only on devices that were sent the switch.
     */
    public void sendSwitch(boolean isSwitchOn, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new SwitchCommand(wifiDevices, isSwitchOn);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new SwitchCommand(remoteDevices, isSwitchOn);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setPowerOn(isSwitchOn);
        }
        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setPowerOn(isSwitchOn);
            }
        }
    }

    /**
     * Sends a power type with an hour and minute; no cached state is changed.
     */
    public void sendPowerOverDuration(CommandPackagePowerOverDuraion.PowerType powerType,
                                      int hour,
                                      int minute,
                                      boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new CommandPackagePowerOverDuraion(wifiDevices, powerType, hour, minute);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new CommandPackagePowerOverDuraion(remoteDevices, powerType, hour, minute);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);
    }

    /**
     * Local devices only, queued through the periodic sender; no remote package is ever built.
     */
    public void sendDelay(int milliAmps) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();

        CommandPackage wifiCommandPackage = new DelayCommand(wifiDevices, milliAmps);
        CommandPackage remoteCommandPackage = null;
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, true);
    }

    /**
     * Remote devices get the package whenever any exist, whatever immediately is. The flag here
     * picks between sendCommandPackage, which shows a loading dialog for remote sends, and
     * dispatchCommandPackage, which does not. Both write local items directly.
     */
    public void sendStaticColorful(StaticColorful colorful, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new StaticColorfulCommand(wifiDevices, colorful);
        CommandPackage remoteCommandPackage = null;
        if (!remoteDevices.isEmpty()) {
            remoteCommandPackage = new StaticColorfulCommand(remoteDevices, colorful);
        }

        if (immediately) {
            sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);
        } else {
            dispatchCommandPackage(wifiCommandPackage, remoteCommandPackage, false);
        }

        // Marks every group device as powered on, including devices in neither list that were not
        // sent anything.
        for (BaseDeviceInfo info : devices) {
            info.setPowerOn(true);
        }
    }

    /**
     * The colour id is cached as the device mode, truncated to a byte just as sendFloatParam does.
     */
    public void sendColorFloat(int colorId, float value, int control, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new ColorFloatCommand(wifiDevices, colorId, value, control);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new ColorFloatCommand(remoteDevices, colorId, value, control);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, false);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setCurrentMode((byte) colorId);
        }

        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setCurrentMode((byte) colorId);
            }
        }
    }

    /**
     * Queued; both parameters are cached on every targeted device through setDualParams.
     */
    public void sendDoubleParam(int param1, int param2, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new DoubleParamCommand(wifiDevices, param1, param2);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new DoubleParamCommand(remoteDevices, param1, param2);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, true);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setDualParams(param1, param2);
        }

        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setDualParams(param1, param2);
            }
        }
    }

    /**
     * Queued; the cached int parameter changes only on devices that were targeted.
     */
    public void sendIntParam(int param, boolean immediately) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new IntParamCommand(wifiDevices, param);
        CommandPackage remoteCommandPackage = null;
        if (immediately && (remoteDevices.size() > 0)) {
            remoteCommandPackage = new IntParamCommand(remoteDevices, param);
        }
        sendCommandPackage(wifiCommandPackage, remoteCommandPackage, true);

        for (BaseDeviceInfo info : wifiDevices) {
            info.setIntParam(param);
        }

        if (immediately && (remoteDevices.size() > 0)) {
            for (BaseDeviceInfo info : remoteDevices) {
                info.setIntParam(param);
            }
        }
    }

    /**
     * Bypasses the query and isFinishing checks: local items are written at once, and remote
     * devices get the bytes whenever any exist, with no loading dialog.
     */
    public void sendRawBytes(byte[] bytes) {
        // 本地设备
        ArrayList<BaseDeviceInfo> wifiDevices = getLocalDevices();
        // 远程设备
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();

        CommandPackage wifiCommandPackage = new DeviceCommand(wifiDevices, bytes);
        CommandPackage remoteCommandPackage = null;
        if (remoteDevices.size() > 0) {
            remoteCommandPackage = new DeviceCommand(remoteDevices, bytes);
        }
        for (CommandPackage.CommandItem commandItem : wifiCommandPackage.getDeviceCommandItems()) {
            if (commandItem.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(commandItem.device, commandItem.data);
            }
        }

        if (remoteCommandPackage != null) {
            sendCommandsViaHttp(remoteCommandPackage, null);
        }
    }

    /**
     * Central send path for most senders. The third argument decides between queueing on the
     * periodic sender and writing directly, separately from any immediately flag the callers take.
     */
    public void sendCommandPackage(CommandPackage wifiCommandPackage, CommandPackage remoteCommandPackage, boolean immediately) {

        if (isFinishing()) return;

        if (query == null) return;

        if (immediately) {
            query.addCommandPackageToQuery(wifiCommandPackage);
        } else {

            for (CommandPackage.CommandItem commandItem : wifiCommandPackage.getDeviceCommandItems()) {
                if (commandItem.data != null) {
                    ConnectionManager.getCurrent().sendDataByDevice(commandItem.device, commandItem.data);
                }
            }
        }


        // A loading dialog is shown for every remote send and closed by refreshAfterCommand when
        // the HTTP call completes.
        if (remoteCommandPackage != null) {
            showLoadingWithMessage("Loading");
            sendCommandsViaHttp(remoteCommandPackage, () -> refreshAfterCommand());
        }
    }


    /**
     * Callback for requestDeviceData: onSuccess gets the reply bytes, and onError gets a message
     * and a code that is non-zero for local failures or comes from the server error.
     */
    public interface ResponseCallback<T> {
        void onSuccess(T response);

        void onError(String error, int errorCode);
    }
}
