/*
 * Runs the app's main screen: an expandable list with a devices section and, outside AP mode, a
 * groups section, plus a scene list that is pushed to the widgets. Taps and long presses from
 * GroupListAdapter come back through adapterListener and become control screens, menus, power
 * commands or scene runs. Each rename, delete or group edit goes to ServerApi when AppSettings
 * reports a remote login, and otherwise straight to the local stores. The device, group and
 * section lists are shared with the adapter by reference and refilled in place. ConnectionManager
 * notifications (as an Observer) and EventBus events keep them current.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import common.utils.hex.HexUtil;

import com.PIX01.blev2.R;
import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandBuilder;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.CommandPackageBuiltInMode;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColdWhite;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColor;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColorWhite;
import com.welrerio.wifi.COMM.Protocol.CommandPackageCustomMode;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOnOff;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOverDuraion;
import com.welrerio.wifi.COMM.Protocol.CommandPackageSymphonyColor;
import com.welrerio.wifi.COMM.Protocol.CommandPackageSymphonyCustomMode;
import com.welrerio.wifi.COMM.Protocol.CommandPackageSymphonyMode;
import com.welrerio.wifi.COMM.Protocol.CommandPackageWarmCold;
import com.welrerio.wifi.COMM.Protocol.CommandPackageWarmWhite;
import com.welrerio.wifi.COMM.Protocol.CommandPackageWhiteLevels;
import com.welrerio.wifi.COMM.Protocol.PowerCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.ble.BleDeviceManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.CustomMode;
import com.welrerio.wifi.Data.model.CustomSymphonyMode;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Data.model.GroupDeviceItem;
import com.welrerio.wifi.Data.model.ModeColor;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Device.TypeNone;
import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.Device.capability.FlutterControlDevice;
import com.welrerio.wifi.Device.capability.SymphonyDevice;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.LwlEventBus.Subscribe;
import com.welrerio.wifi.Model.GroupLayoutItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.DeviceSelectPopup;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.UserControl.WiringTypePopup;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;
import com.welrerio.wifi.UserControl.ucPopupWiringSetting;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.Models.SOGroupDevices;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SoCustomMode;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.NewSymphony.view.widget.SymphonyParamsBuilder;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.User.AccountManageActivity;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.adapter.GroupListAdapter;
import com.welrerio.wifi.database.ConnectionStore;
import com.welrerio.wifi.database.CustomSymphonyModeParser;
import com.welrerio.wifi.database.DeviceDao;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.database.GroupDeviceDao;
import com.welrerio.wifi.database.SceneDetailItemDao;
import com.welrerio.wifi.database.SceneItemDao;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.flutter.bean.AdTabItem;
import com.welrerio.wifi.flutter.event.GroupUpdateEvent;
import com.welrerio.wifi.flutter.utils.FlutterUtil;
import com.welrerio.wifi.db.BaseDao;

import welrerio.wifi.library.command.ATCommandService;
import welrerio.wifi.library.result.Result2;
import welrerio.wifi.library.net.WifiScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every helper reaches the host's dialogs, loading indicator and command sending through activity.
 * That field is set from getActivity() in onCreate, so nothing here works before onCreate has run.
 * onViewCreated then builds the views and registers this fragment with ConnectionManager.
 */
public class MainFragment extends Fragment implements Observer {
    private ActivityMain activity;
    private List<AdTabItem> adTabItems;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Sections of the expandable list, built by refreshLayoutItems: index 0 is the devices section
     * and index 1 the groups section when it is present. The same list object is handed to
     * GroupListAdapter, so it is cleared and refilled rather than replaced.
     */
    ArrayList<GroupLayoutItem> groupItems = new ArrayList<>();
    private GroupListAdapter adapter;
    private ExpandableListView expandableListView;
    private LinearLayout refreshTipsLayout;
    private static final String LOG_TAG = MainFragment.class.getName();
    
    // Status views
    private View statusView;
    /**
     * Text of the status header; handleNetworkStatus reuses whatever updateStatusView last put
     * here as its dialog message.
     */
    private TextView statusText;
    private TabLayout tabLayout;
    private View rootView;


    // Device and Scene Data
    private ArrayList<SceneItem> sceneItems = new ArrayList<>();
    /**
     * reloadGroups clears this list and puts a synthetic All devices group with recDate 0 first,
     * and onGroupsLoaded appends the real groups after it. refreshGroupDevices relies on that
     * recDate to give the first group the whole deviceList.
     */
    private ArrayList<DeviceGroup> groupList = new ArrayList<>();
    /**
     * Devices offered by ConnectionManager, sorted in reloadDevices. The devices section and,
     * after refreshGroupDevices, the All devices group both hold this same list object, so it is
     * mutated in place.
     */
    private ArrayList<BaseDeviceInfo> deviceList = new ArrayList<>();

    // State flags
    private boolean alertShowing = false;

    // Adapter listener

    protected GroupListAdapter.GroupActionListener adapterListener = new GroupListAdapter.GroupActionListener() {
        @Override
        public void onDeviceLongPress(BaseDeviceInfo device) {
            showDeviceMenu(device);
        }

        @Override
        public void onDeviceClick(BaseDeviceInfo device) {
            MainFragment.this.onDeviceClick(device);
        }

        @Override
        public void onDevicePowerClick(BaseDeviceInfo device, boolean isOn) {
            setDevicePower(device, isOn);
        }

        @Override
        public void onSceneClick(SceneItem scene) {
            runScene(scene);
        }

        @Override
        public void onSceneLongPress(SceneItem scene) {
            showSceneMenu(scene);
        }

        @Override
        public void onDevicePowerLongPress(BaseDeviceInfo device, boolean isOn) {
            // Wraps the single device in a list because the duration dialog and
            // setPowerOverDuration take device lists, the same shape the group long press passes.
            ArrayList<BaseDeviceInfo> customGroup = new ArrayList<>();
            customGroup.add(device);
            showPowerOverDurationDialog(customGroup, isOn);
        }

        @Override
        public void onGroupClick(DeviceGroup group) {
            MainFragment.this.onGroupClick(group);
        }

        @Override
        public void onGroupLongPress(DeviceGroup group) {
            showGroupMenu(group);
        }

        @Override
        public void onGroupPowerLongPress(DeviceGroup group, boolean isOn) {
            showPowerOverDurationDialog(group.getDevices(), isOn);
        }

        @Override
        public void onGroupPowerClick(DeviceGroup group, boolean isOn) {
            setGroupPower(group, isOn);
        }
    };
    /**
     * Set under groupLock so a reloadGroups call that arrives while another is loading returns
     * without doing anything; it is not queued. onGroupsLoaded clears the flag, and both the
     * server path and the local fallback end there.
     */
    private boolean groupsLoading = false;
    private final Object groupLock = new Object();
    /**
     * Same guard for reloadScenes. onScenesLoaded clears it after a server load, and
     * loadScenesFromLocal clears it on the local path and on the error fallback.
     */
    private boolean scenesLoading = false;
    private final Object sceneLock = new Object();

    /**
     * refreshLayoutItems runs while adapter is still null, so it only fills groupItems and skips
     * its expand calls. The adapter is then built on that list, and the loop below applies each
     * section's saved expanded state instead. reloadGroups and reloadScenes come after the adapter
     * exists because their completion handlers call notifyDataSetChanged on it.
     */
    private void initViews(View view) {

        refreshLayoutItems(activity.isLoggedIn());
        adTabItems = new ArrayList<>();
        swipeRefreshLayout = view.findViewById(R.id.f_main_SwipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        rootView = view.findViewById(R.id.f_main_rootView);
        expandableListView = view.findViewById(R.id.f_main_expandableListView);
        adapter = new GroupListAdapter(activity, groupItems, adapterListener);
        expandableListView.setAdapter(adapter);
        reloadGroups();
        reloadScenes();

        swipeRefreshLayout.setOnRefreshListener(this::refreshData);

        expandableListView.setOnGroupCollapseListener((groupPosition) -> {onGroupCollapsed(groupPosition);});

       expandableListView.setOnGroupExpandListener(
                (groupPosition) -> {onGroupExpanded(groupPosition);});

        // Mirrors the expanded flags read from AppSettings in refreshLayoutItems onto the new
        // view, one section at a time.
        for (int i = 0; i < groupItems.size(); i++) {
            if (groupItems.get(i).expanded) {
                expandableListView.expandGroup(i);
            } else {
                expandableListView.collapseGroup(i);
            }
        }

        statusView = view.findViewById(R.id.rl_status);
        statusText = view.findViewById(R.id.tv_header_sate);
        statusView.setOnClickListener((v) -> {onStatusClick(v);});
        tabLayout = view.findViewById(R.id.tab_layout);
        checkLoginRegion();
        initRefreshTips(view);
    }

    /**
     * Callback of the reload confirm dialog in handleNetworkStatus; it refreshes only when the
     * user confirmed.
     */
    private void refreshIfNeeded(boolean yes) {
        if (yes) {
            refreshData();
        }

    }

    /**
     * Shows the pull-to-refresh hint until refreshData has stored refreshTips as true once; after
     * that the hint stays hidden for good. When the hint is shown, it is hidden again after 2000
     * ms.
     */
    private void initRefreshTips(View view) {
        refreshTipsLayout = view.findViewById(R.id.ll_refresh_tips);
        if (AppSettings.getInstance().getBoolean("refreshTips", false)) {
            refreshTipsLayout.setVisibility(View.GONE);
        } else {
            refreshTipsLayout.setVisibility(View.VISIBLE);
            // Timer runs its task on its own background thread, so the visibility change is posted
            // through App.getHandler() rather than made on the view directly.
            new Timer().schedule(new TimerTask() {
                private void hideRefreshTips() {
                    refreshTipsLayout.setVisibility(View.GONE);
                }

                @Override
                public void run() {
                    App.getHandler().post(() -> {
                        hideRefreshTips();
                    });
                }
            }, 2000);
        }

    }


    /**
     * Reads the current user's groups from DeviceManager and gives each one the entries of
     * deviceList that belong to it. They then go to onGroupsLoaded, which appends them after the
     * All devices group and clears groupsLoading. This is also the fallback when the server group
     * request fails.
     */
    private void loadGroupsFromLocal() {
        ArrayList<DeviceGroup> dbGroups = DeviceManager.loadGroups(this.activity, ConnectionManager.getCurrent().getUserUniId());

        for (DeviceGroup group : dbGroups) {
            ArrayList<BaseDeviceInfo> groupDevices = DeviceManager.getGroupDevices(this.activity, group.getUniId(), this.deviceList);
            group.setDevices(groupDevices);
        }

        onGroupsLoaded(dbGroups);
    }

    /**
     * Runs after the server accepted the removal. The boolean result is not consulted, and the
     * factory reset runs without opening a second loading message because deleteDeviceWithConfirm
     * already opened one.
     */
    private void deleteDeviceAfterCheck(BaseDeviceInfo deviceInfo, Boolean coservered) {
        deleteDevice3(deviceInfo, false);
    }

    /**
     * Same tail as onScenesLoaded, but fed from DeviceNameStore: it clears the scenesLoading flag
     * so the next reloadScenes can run, then passes the list to the onSceneListChanged hook and
     * the widgets.
     */
    private void loadScenesFromLocal() {
        sceneItems.clear();
        this.sceneItems.addAll(DeviceNameStore.loadScenes(this.activity, ConnectionManager.getCurrent().getUserUniId()));
        adapter.notifyDataSetChanged();
        scenesLoading = false;
        onSceneListChanged(this.sceneItems);
        ConnectionManager.getCurrent().refreshWidgetScenes(this.sceneItems);
    }

    /**
     * Sends the factory-defaults AT command on a background thread. Only when the result code is 0
     * is the device removed from the database, from deviceList and from ConnectionManager. Any
     * other code leaves everything in place and shows a retry toast. dismissLoading runs in both
     * outcomes, including when showStatus is false and a caller opened the loading dialog earlier.
     */
    private void deleteDevice3(BaseDeviceInfo deviceInfo, boolean showStatus) {
        if (showStatus) {
            this.activity.showLoadingWithMessage(this.getString(R.string.txt_Loading));
        }

        (new AsyncTask<String, Void, Result2<Boolean>>() {
            @Override
            protected Result2<Boolean> doInBackground(String... deviceId) {
                // deviceId[0] is the IP address passed to execute below.
                return ATCommandService.loadFactoryDefaults(deviceId[0]);
            }

            @Override
            protected void onPostExecute(Result2<Boolean> result) {
                MainFragment.this.activity.dismissLoading();
                if (result.getCode() == 0) {
                    Toast.makeText(MainFragment.this.activity, R.string.delete_successful, Toast.LENGTH_SHORT)
                            .show();
                    DeviceManager.deleteDevice(deviceInfo.getMacAddress(), MainFragment.this.activity);
                    MainFragment.this.deviceList.remove(deviceInfo);
                    ConnectionManager.getCurrent().deleteDevice(deviceInfo);
                    MainFragment.this.adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(MainFragment.this.activity, R.string.java_SetDef_failed_try_again, Toast.LENGTH_LONG)
                            .show();
                }

                super.onPostExecute(result);
            }
        }).execute(deviceInfo.getIpAddress());
    }


    /**
     * Trims the entered name and passes it on keyed by MAC address. A blank entry reaches
     * renameDeviceInternal as an empty string, because there is no empty check on this path.
     */
    private void renameDevice(BaseDeviceInfo deviceInfo, String rawName) {
        String customName = rawName.trim();
        this.renameDeviceInternal(deviceInfo.getMacAddress(), customName, deviceInfo);
    }

    /**
     * Defers checkMobileNetworkDialog by 3000 ms. The check reads deviceList and the connection
     * state at that later moment, not when it is scheduled.
     */
    private void scheduleDialogCheck() {
        new Handler().postDelayed(() -> {
            this.checkMobileNetworkDialog();
        }, 3000);
    }

    /**
     * A name that is empty after trimming shows a toast and reopens the rename dialog with the old
     * name. Otherwise the trimmed name goes to renameGroupRemote, which chooses between the server
     * and local storage.
     */
    private void renameGroup(DeviceGroup group, String rawName) {
        String customName = rawName.trim();
        if (customName.equals("")) {
            Toast.makeText(this.activity, this.getString(R.string.LIST_Rename_group_Note), Toast.LENGTH_SHORT)
                    .show();
            this.showRenameGroup(group);
        } else {
            this.renameGroupRemote(group, customName);
        }

    }

    /**
     * The server reply is not read. The group is removed locally and the list reloaded only after
     * the request succeeded; request errors are handled in deleteGroup.
     */
    private void onGroupDeleteResult(DeviceGroup group, Boolean result) {
        this.activity.dismissLoading();
        this.deleteGroupLocally(group);
    }

    /**
     * Recomputes every group's members. The group with recDate 0 gets the whole deviceList, and
     * each other group is looked up by its uniId against deviceList. So a device that is in no
     * longer in deviceList disappears from every group shown, for example right after
     * reloadDevices drops it.
     */
    private void refreshGroupDevices() {
        for (DeviceGroup group : groupList) {
            ArrayList<BaseDeviceInfo> devs = group.getRecDate() == 0L ? deviceList :
                    DeviceManager.getGroupDevices(activity, group.getUniId(), deviceList);
            group.setDevices(devs);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes the local copy only after the server call succeeded. reloadScenes then fetches the
     * list from the server again, because this path runs only with remote login.
     */
    private void onSceneDeleteResult(SceneItem scene, String response) {
        DeviceNameStore.deleteScene(this.activity, scene);
        this.reloadScenes();
        this.activity.dismissLoading();
    }

    /**
     * Prefills the input dialog with the current scene name; the entered text goes to renameScene,
     * which may reopen this dialog.
     */
    private void showRenameScene(SceneItem scene) {
        this.activity.showInputDialog("", this.getString(R.string.input_scene_name), scene.getSceneName(), (customName) -> {
            this.renameScene(scene, customName);
        });
    }


    /**
     * Mirrors the server-side add into the local group table and recomputes membership. The
     * SOGroupInfo reply is not read.
     */
    private void onAddDeviceToGroupResult(BaseDeviceInfo deviceInfo, DeviceGroup group, SOGroupInfo soGroupInfo) {
        DeviceManager.addDeviceToGroup(activity, deviceInfo, group);
        refreshGroupDevices();
        activity.dismissLoading();
    }


    /**
     * Final step of both device rename paths. It dismisses the loading dialog opened by
     * renameDeviceInternal, persists the name through DeviceManager, updates the in-memory object
     * and redraws.
     */
    private void applyDeviceName(String customName, BaseDeviceInfo deviceInfo) {
        this.activity.dismissLoading();
        DeviceManager.updateDeviceName(deviceInfo, customName, this.activity, null);
        deviceInfo.setName(customName);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Always opens loading. With remote login the name is posted to the server and applied locally
     * only on success; an error keeps the old name and shows the request error. Without remote
     * login DeviceNameStore stores the name by MAC and the widgets are refreshed here; the remote
     * path refreshes them in onDeviceRenamed.
     */
    private void renameDeviceInternal(String macAddress, String customName, BaseDeviceInfo deviceInfo) {
        this.activity.showLoading();
        if (AppSettings.getInstance().isRemoteLogin()) {
            SODeviceNameInfo soDeviceNameInfo = new SODeviceNameInfo();
            soDeviceNameInfo.deviceName = customName;
            soDeviceNameInfo.macAddress = macAddress;
            ServerApi.postDeviceName(soDeviceNameInfo)
                    .subscribe((result) -> {
                        this.onDeviceRenamed(customName, deviceInfo, result);
                    }, new RequestErrorCallback() {
                        @Override
                        public void onRequestError(RequestErrorException exception) {
                            MainFragment.this.activity.dismissLoading();
                            MainFragment.this.activity.showRequestError(exception);
                        }
                    });
        } else {
            DeviceNameStore.saveDeviceName(this.activity, macAddress, customName);
            this.applyDeviceName(customName, deviceInfo);
            ConnectionManager.getCurrent().refreshWidgetDevices(deviceInfo);
        }

    }

    /**
     * Applies the membership the server accepted to the local group and storage, then closes the
     * loading dialog opened in setGroupDevices.
     */
    private void onSetGroupDevicesResult(DeviceGroup group, ArrayList<BaseDeviceInfo> groupDevices, SOGroupInfo groupInfo) {
        this.setGroupDevicesLocally(group, groupDevices);
        this.activity.dismissLoading();
    }

    /**
     * Splits the group into the devices filterLocalDevices returns and those filterRemoteDevices
     * returns, and builds one power package per part. The packages go to sendCommandListsAsync in
     * that order. The power flags on the device objects are set only in onDevicesUpdated, after
     * the host reports both lists sent.
     */
    private void setGroupPower(DeviceGroup group, boolean isOn) {
        ArrayList<BaseDeviceInfo> devicesOn = BaseDeviceInfo.filterLocalDevices(group.getDevices());
        ArrayList<BaseDeviceInfo> devicesOff = BaseDeviceInfo.filterRemoteDevices(group.getDevices());
        CommandPackage devOnCommand = new CommandPackagePowerOnOff(devicesOn, isOn);
        CommandPackage devOffCommand = new CommandPackagePowerOnOff(devicesOff, isOn);
        ArrayList<CommandPackage> commandsOn = new ArrayList<>();
        commandsOn.add(devOnCommand);
        ArrayList<CommandPackage> commandsOff = new ArrayList<>();
        commandsOff.add(devOffCommand);
        this.activity.showLoadingWithMessage(this.getString(R.string.txt_Loading));
        this.activity.sendCommandListsAsync(commandsOn, commandsOff, () -> {
            this.onDevicesUpdated(devicesOn, isOn, devicesOff, group);
        });
    }

    /**
     * Uses the plain power command, or a combined command from PowerCommandBuilder for devices
     * that use timed power, then routes it by connection status. Local Wi-Fi or BLE devices get
     * the command directly and their state is updated at once, without waiting for a reply.
     * Remote-only devices get it as hex in a one-item server batch and update in
     * onRemoteCommandResult. Devices in any other status, such as offline or connecting, get
     * nothing.
     */
    private void setDevicePower(BaseDeviceInfo deviceInfo, boolean isOn) {

        byte[] command = ProtocolCodec.buildPowerCommand(isOn, false);
        if (deviceInfo.usesTimedPowerCommand()) {
            int onState = (isOn ? CommandPackagePowerOverDuraion.PowerType.PowerType_PowerON
                    : CommandPackagePowerOverDuraion.PowerType.PowerType_PowerOFF).getValue();
            // Only the power type varies with isOn; the remaining arguments are fixed values.
            command = PowerCommandBuilder.buildUniteCommand(onState, 0, 0, 0, 0, 0, 50, 0);
        }

        if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) ||
                deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)) {
            ConnectionManager.getCurrent().sendDataByDevice(deviceInfo, command);
            deviceInfo.setPowerOn(isOn);
            ConnectionManager.getCurrent().refreshWidgetDevices(deviceInfo);
            this.adapter.notifyDataSetChanged();
        } else if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            this.activity.showLoadingWithMessage(this.activity.getString(R.string.txt_Loading));
            ArrayList<SODataCommandItem> soDatas = new ArrayList<>();
            SODataCommandItem soDataCommandItem = new SODataCommandItem();
            soDataCommandItem.macAddress = deviceInfo.getMacAddress();
            // The server batch carries the command as a hex string keyed by the device's MAC
            // address.
            soDataCommandItem.hexData = HexUtil.bytesToHex(command);
            soDatas.add(soDataCommandItem);
            ServerApi.sendCommandBatch(soDatas).subscribe((result) -> {
                this.onRemoteCommandResult(deviceInfo, isOn, result);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.activity.dismissLoading();
                    // On error the device's power flag stays as it was before the tap, and the
                    // list is redrawn from it.
                    MainFragment.this.adapter.notifyDataSetChanged();
                }
            });
        }

    }


    private void onRenameGroupResult(DeviceGroup group, String customName, SOGroupInfo groupInfo) {
        this.renameGroupLocally(group, customName);
        this.activity.dismissLoading();
    }

    /**
     * Same local and remote split as setGroupPower, but with a timed power package. The success
     * toast fills {OverDuration} in the localized message; the regex wraps each brace in brackets
     * because a bare brace is a regex metacharacter. For example, seconds = 120 is formatted by
     * ApModeChecker.formatDuration with 120, and that text replaces the placeholder.
     */
    private void setPowerOverDuration(ArrayList<BaseDeviceInfo> deviceInfos, boolean isOn, float seconds) {
        ArrayList<BaseDeviceInfo> devicesOn = BaseDeviceInfo.filterLocalDevices(deviceInfos);
        ArrayList<BaseDeviceInfo> devicesOff = BaseDeviceInfo.filterRemoteDevices(deviceInfos);
        CommandPackagePowerOverDuraion overDuraionOn = new CommandPackagePowerOverDuraion(devicesOn, isOn, seconds);
        CommandPackagePowerOverDuraion overDuraionOff = new CommandPackagePowerOverDuraion(devicesOff, isOn, seconds);
        ArrayList<CommandPackage> commandListOn = new ArrayList<>();
        commandListOn.add(overDuraionOn);
        ArrayList<CommandPackage> commandListOff = new ArrayList<>();
        commandListOff.add(overDuraionOff);
        this.activity.showLoadingWithMessage(this.getString(R.string.txt_Loading));
        this.activity.sendCommandListsAsync(commandListOn, commandListOff, new ActivityBase.CompletionCallback() {
            @Override
            public void onComplete() {
                MainFragment.this.activity.dismissLoading();
                String overDuration = ApModeChecker.formatDuration(MainFragment.this.getContext(), (int) seconds);
                String message = isOn ? MainFragment.this.getString(R.string.PowerOverDuration_on_Successful) :
                        MainFragment.this.getString(R.string.PowerOverDuration_off_Successful);
                message = message.replaceAll("[{]OverDuration[}]", overDuration);
                Toast.makeText(MainFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Turns each stored scene step into a command for one device. A step is skipped when its
     * device is unknown, has no state, or is not online locally or remotely. The in-memory device
     * state is updated as each step is built, before anything is sent. A scene with no steps does
     * nothing and shows no loading.
     */
    private void runScene(SceneItem scene) {
        ArrayList<SceneDetailItem> sceneDetails = DeviceNameStore.loadSceneDetails(this.activity, scene.getUniId());
        if (sceneDetails.size() > 0) {
            this.activity.showLoadingWithMessage(this.getString(R.string.txt_Loading));
            // text and token hold the first wave for local and remote devices. noResponseText and
            // secret hold the second wave, which afterSend sends 600 ms later.
            ArrayList<CommandPackage> text = new ArrayList<>();
            ArrayList<CommandPackage> noResponseText = new ArrayList<>();
            ArrayList<CommandPackage> token = new ArrayList<>();
            ArrayList<CommandPackage> secret = new ArrayList<>();
            ArrayList<BaseDeviceInfo> devices = new ArrayList<>();

            for (SceneDetailItem item : sceneDetails) {
                // The step's targetUniId is used as the MAC address for the lookup.
                BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(item.targetUniId);
                if (device != null && device.getDeviceState() != null && (
                        device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi
                                || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE
                                || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
                    CommandPackage cmd = null;
                    devices.clear();
                    devices.add(device);

                    // actionType selects both the command class and the matching local state
                    // update. Unknown types leave cmd null, so the step is dropped.
                    switch (item.actionType) {
                        case 0:
                            cmd = new CommandPackagePowerOnOff(devices, false);
                            device.setPowerOn(false);
                            break;
                        case 1:
                            cmd = new CommandPackagePowerOnOff(devices, true);
                            device.setPowerOn(true);
                            break;
                        case 2: {
                            int brightness = item.getColor();
                            // Device types 162 and 163 take the symphony colour command built from
                            // the device's own parameters; every other type takes a plain colour
                            // package with the same colour value.
                            if (device.getDeviceType() != 162 && device.getDeviceType() != 163) {
                                cmd = new CommandPackageColor(devices, brightness);
                            } else {
                                cmd = new CommandPackageSymphonyColor(devices,
                                        (new SymphonyParamsBuilder((SymphonyDevice) device)).build(), brightness,
                                        0, 0, true);
                            }

                            device.setPowerOn(true);
                            device.setColor(brightness);
                            break;
                        }
                        case 3:
                            cmd = new CommandPackageWarmWhite(devices, item.firstValue);
                            device.setPowerOn(true);
                            device.setWarmWhite(item.firstValue);
                            break;
                        case 4:
                            cmd = new CommandPackageWarmCold(devices, item.firstValue, item.secondValue);
                            device.setPowerOn(true);
                            device.setWarmCold(item.firstValue, item.secondValue);
                            break;
                        case 5:
                            // This branch tests the type stored in the scene step, not the
                            // device's current type. The built-in mode speed is scaled by 100, so
                            // a stored secondValue of 50 is sent as 0.5. The symphony branch
                            // passes thirdValue before secondValue, casts device to
                            // Ctrl_Mini_RGB_Symphony_new_0xa2 and does not mark the device as on.
                            if (item.deviceType != 162 && item.deviceType != 163) {
                                cmd = new CommandPackageBuiltInMode(devices, item.firstValue,
                                        item.secondValue / 100.0F);
                                device.setPowerOn(true);
                                device.setCurrentMode((byte) item.firstValue);
                            } else {
                                cmd = new CommandPackageSymphonyMode(devices, item.firstValue,
                                        item.thirdValue, item.secondValue);
                                ((Ctrl_Mini_RGB_Symphony_new_0xa2) device).setSymphonyMode(item.firstValue,
                                        item.thirdValue, item.secondValue);
                            }
                            break;
                        case 6:
                            // There are three stored formats. JSON containing a brace is a
                            // SoCustomMode, whose cmdHex bytes are sent unchanged as one raw
                            // command item. Otherwise firstValue 1 selects a 16-slot CustomMode,
                            // and any other value a symphony custom mode. If a parser returns
                            // null, cmd stays null and nothing is sent for this step, while the
                            // current mode is still set below.
                            if (item.jsonData.contains("{")) {
                                SoCustomMode soCustomMode =
                                        JsonConverter.getInstance().fromJson(item.jsonData,
                                                SoCustomMode.class);
                                cmd = new CommandPackage();
                                CommandPackage.CommandItem deviceCommand = new CommandPackage.CommandItem();
                                deviceCommand.device = device;
                                deviceCommand.data = HexUtil.hexToBytes(soCustomMode.cmdHex);
                                cmd._deviceCommandItems.add(deviceCommand);
                            } else if (item.firstValue == 1) {
                                CustomMode customMode =
                                        DeviceNameStore.parseCustomMode(item.jsonData);
                                if (customMode != null) {
                                    // Slot k takes ModeColor position k + 1, and a missing
                                    // position leaves 0. For example, a mode with only colours 1
                                    // and 3 fills rgbw[0] and rgbw[2] and leaves the other
                                    // fourteen at 0.
                                    int[] rgbw = new int[16];

                                    for (int k = 0; k < 16; ++k) {
                                        ModeColor color = customMode.getModeColor(k + 1);
                                        if (color != null) {
                                            rgbw[k] = color.getColor();
                                        }
                                    }

                                    int speed = customMode.getSpeed();
                                    int brightnessx = customMode.getBrightness();
                                    cmd = new CommandPackageCustomMode(devices, rgbw, speed, brightnessx);
                                }
                            } else {
                                CustomSymphonyMode customMode =
                                        CustomSymphonyModeParser.parse(item.jsonData);
                                if (customMode != null) {
                                    cmd = new CommandPackageSymphonyCustomMode(devices, customMode);
                                }
                            }

                            device.setCurrentMode((byte) 96);
                            break;
                        case 7:
                            cmd = new CommandPackageColdWhite(devices, item.firstValue);
                            device.setPowerOn(true);
                            device.setColdWhite(item.firstValue);
                            break;
                        case 8: {
                            // getColor carries the colour and fourthValue the white level. A
                            // Ctrl_RGBW_UFO_0x04 stores both through its own setter; other devices
                            // store them as separate colour and warm white fields.
                            int cct = item.getColor();
                            cmd = new CommandPackageColorWhite(devices, cct, item.fourthValue);
                            device.setPowerOn(true);
                            if (device instanceof Ctrl_RGBW_UFO_0x04) {
                                ((Ctrl_RGBW_UFO_0x04) device).setColorAndWhite(cct, item.fourthValue);
                            } else {
                                device.setWarmWhite(item.fourthValue);
                                device.setColor(cct);
                            }
                            break;
                        }
                        case 9:
                            // Warm, cold and white brightness come from the first three values.
                            // Unlike most cases, this one does not mark the device as powered on.
                            cmd = new CommandPackageWhiteLevels(devices, (byte) 3,
                                    item.firstValue, item.secondValue,
                                    item.thirdValue, true);
                            device.setWarmWhite(item.firstValue);
                            device.setColdWhite(item.secondValue);
                            device.setWhiteBrightness(item.thirdValue);
                            break;
                        case 10: {
                            // firstValue is the cold share in percent, secondValue the total level
                            int warm = (int) ((100 - item.firstValue) / 100.0F * (float) item.secondValue);
                            // For example, firstValue 30 and secondValue 200 give warm = 0.70 ×
                            // 200 = 140 and cold = 0.30 × 200 = 60. The casts truncate, so 30 and
                            // 101 give 70 and 30, one unit short of the total.
                            int cold = (int) (item.firstValue / 100.0F * (float) item.secondValue);
                            cmd = new CommandPackageWarmCold(devices, warm, cold);
                            device.setPowerOn(true);
                            device.setWarmCold(warm, cold);
                            break;
                        }
                        default:
                            break;
                    }

                    if (cmd != null) {
                        if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi ||
                                device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
                            // For any action other than power off or on on a device that reports
                            // needsPowerOnFirst, a power-on takes the step's place in the first
                            // wave and the real command moves to the second wave. The remote
                            // branch below splits the same way.
                            if (item.actionType != 0 && item.actionType != 1 && device.needsPowerOnFirst()) {
                                text.add(new CommandPackagePowerOnOff(devices, true));
                                noResponseText.add(cmd);
                            } else {
                                text.add(cmd);
                            }
                        } else if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                            if (item.actionType != 0 && item.actionType != 1 && device.needsPowerOnFirst()) {
                                token.add(new CommandPackagePowerOnOff(devices, true));
                                secret.add(cmd);
                            } else {
                                token.add(cmd);
                            }
                        }
                    }
                }
            }

            // True when any step was deferred. afterSend then schedules the second wave; otherwise
            // it closes loading at once. The first-wave lists are sent even when they are empty.
            boolean stateChanged = noResponseText.size() > 0 || secret.size() > 0;
            this.activity.sendCommandListsAsync(text, token, () -> this.afterSend(stateChanged,
                    noResponseText, secret));
        }
    }

    /**
     * Stores the collapsed state under a key built from the section's layoutType, so
     * refreshLayoutItems restores it on the next build.
     */
    private void onGroupCollapsed(int groupPosition) {
        GroupLayoutItem item = groupItems.get(groupPosition);
        if (item != null) {
            AppSettings.getInstance().putBoolean("MainExpandableListViewIsExpandableOfIndex" + item.layoutType, false);
        }

    }

    /**
     * Passes the request failure to ConnectionManager so updateStatusView can show it; the reload
     * paths call this after falling back to local data.
     */
    private void setErrorState(RequestErrorException exception) {
        ConnectionManager.getCurrent().setState(exception);
    }


    /**
     * Counterpart of onGroupCollapsed; it stores true under the same per-section key.
     */
    private void onGroupExpanded(int groupPosition) {
        GroupLayoutItem item = groupItems.get(groupPosition);
        if (item != null) {
            AppSettings.getInstance().putBoolean("MainExpandableListViewIsExpandableOfIndex" + item.layoutType, true);
        }

    }


    /**
     * Offers six fixed durations from 10 to 1800 seconds, each labelled by
     * ApModeChecker.formatDuration. The chosen int value goes to setPowerOverDuration as the
     * seconds argument for the same device list.
     */
    private void showPowerOverDurationDialog(ArrayList<BaseDeviceInfo> devices, boolean isOn) {
        String turnOn = this.getString(R.string.PowerOverDuration_TurnOn);
        String title = isOn ? turnOn : this.getString(R.string.PowerOverDuration_TurnOff);
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(10, ApModeChecker.formatDuration(this.getContext(), 10)));
        items.add(new ListValueItem(30, ApModeChecker.formatDuration(this.getContext(), 30)));
        items.add(new ListValueItem(120, ApModeChecker.formatDuration(this.getContext(), 120)));
        items.add(new ListValueItem(300, ApModeChecker.formatDuration(this.getContext(), 300)));
        items.add(new ListValueItem(600, ApModeChecker.formatDuration(this.getContext(), 600)));
        items.add(new ListValueItem(1800, ApModeChecker.formatDuration(this.getContext(), 1800)));
        ListPickerDialog dlg = new ListPickerDialog(this.activity) {
            @Override
            public void onItemSelected(int groupPosition, ListValueItem item) {
                MainFragment.this.setPowerOverDuration(devices, isOn, item.value);
            }
        };
        dlg.setItems(items);
        dlg.showWithTitle(this.rootView, title);
    }

    private void checkLoginRegion() {
        LoginResponse userInfo = AppSettings.getInstance().getLoginResponse();
        if (userInfo == null || !userInfo.serverCode.equalsIgnoreCase("")) {
            Locale.getDefault().getCountry();
        }

    }

    private void onStatusClick(View view) {
        this.handleNetworkStatus();
    }


    /**
     * symphonyIC starts at 999 and drops to the smallest getLedLimit among the devices, and that
     * value goes to the popup. For example, limits 300 and 512 give 300, and an empty list keeps
     * 999. On confirm, only devices that support both the symphony setting and an LED count get
     * the new count and the command built once from the choice.
     */
    private void showSymphonySettings(String title, boolean showRefreshVis, ArrayList<BaseDeviceInfo> devices, int minValue, int maxValue, int totalListItem) {
        int symphonyIC = 999;

        for (BaseDeviceInfo device : devices) {
            if (symphonyIC > device.getLedLimit()) {
                symphonyIC = device.getLedLimit();
            }
        }

        (new ucPopupSymphonySetting(this.activity, minValue, maxValue, totalListItem, symphonyIC) {
            @Override
            public void onSettingConfirmed(int symphonyIC, SymphonyICTypeItem typeItem, int value) {
                ArrayList<BaseDeviceInfo> changedDevices = new ArrayList<>();

                for (BaseDeviceInfo device : devices) {
                    if (device.supportsSymphonySetting()) {
                        device.getDeviceState();
                        if (device.supportsLedCount()) {
                            ((DeviceCalibrationInfo) device).setLedCount(symphonyIC);
                            changedDevices.add(device);
                        }
                    }
                }

                // With showRefreshVis the control screen for the first device's type opens next,
                // as onDeviceClick expects after a first-time setup; otherwise the list is only
                // redrawn.
                if (showRefreshVis) {
                    MainFragment.this.openDeviceControl(title,
                            devices.get(0).getDeviceType(), devices);
                } else {
                    MainFragment.this.adapter.notifyDataSetChanged();
                }

                if (changedDevices.size() > 0) {
                    byte[] cmd = ProtocolCodec.buildSymphonySettingCommand(symphonyIC, typeItem, value);
                    MainFragment.this.activity.sendCommandToDevices(cmd, changedDevices);
                }

            }
        }).showPopup(this.rootView);
    }

    /**
     * The popup starts at the first device's wiring type, so devices must not be empty. On
     * confirm, every device that acceptsWiringType takes the new type locally and receives one
     * wiring command built once. With refresh set, the control screen for type opens afterwards;
     * onDeviceClick uses this when a device has no wiring type yet.
     */
    private void showDeviceSettingsPopup(String title, int type, boolean refresh, ArrayList<BaseDeviceInfo> devices) {
        WiringTypePopup popup = new WiringTypePopup(this.activity, devices.get(0).getWiringType()) {
            @Override
            public void onWiringTypeConfirmed(int wiringType) {
                ArrayList<BaseDeviceInfo> changedDevices = new ArrayList<>();
                for (BaseDeviceInfo device : devices) {
                    if (device.acceptsWiringType()) {
                        device.setWiringType(wiringType);
                        changedDevices.add(device);
                    }
                }

                if (refresh) {
                    MainFragment.this.openDeviceControl(title, type, devices);
                } else {
                    MainFragment.this.adapter.notifyDataSetChanged();
                }

                if (changedDevices.size() > 0) {
                    byte[] cmd = ProtocolCodec.buildWiringTypeCommand(wiringType);
                    MainFragment.this.activity.sendCommandToDevices(cmd, changedDevices);
                }
            }
        };
        popup.showPopup(this.rootView);
    }

    /**
     * Appends rather than replaces, because reloadGroups already cleared groupList and put the All
     * devices group first. The loaded groups go to the widget refresh, and the full groupList goes
     * out in a GroupUpdateEvent.
     */
    private void onGroupsLoaded(List<DeviceGroup> groups) {
        groupList.addAll(groups);
        adapter.notifyDataSetChanged();
        groupsLoading = false;
        ConnectionManager.getCurrent().refreshWidgetGroup(groups);
        FlutterUtil.getFlutterEventBus().post(new GroupUpdateEvent(groupList));
    }


    /**
     * Besides opening the help screen, clears alertShowing so checkMobileNetworkDialog may show
     * its dialog again later.
     */
    private void onHowToSolveClick(DialogInterface dialog, int which) {
        this.startActivity(new Intent(this.activity, ActivityHowToSolveAdd.class));
        this.alertShowing = false;
    }

    /**
     * Wiring setup without opening a control screen afterwards: empty title, type 0 and refresh
     * false.
     */
    private void openDeviceSettings(ArrayList<BaseDeviceInfo> devices) {
        this.showDeviceSettingsPopup("", 0, false, devices);
    }

    /**
     * With remote login and a remotely online device, the device is first removed on the server,
     * and only on success does deleteDevice3 send the factory reset. A server error shows a
     * delete-failed toast and keeps the device. Otherwise deleteDevice3 runs directly and opens
     * its own loading message.
     */
    private void deleteDeviceWithConfirm(BaseDeviceInfo deviceInfo) {
        if (AppSettings.getInstance().isRemoteLogin() && deviceInfo.getConnectionStatusRemote() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            this.activity.showLoadingWithMessage(this.getString(R.string.txt_Loading));
            ServerApi.removeDevice(deviceInfo.getMacAddress()).subscribe((result) -> this.deleteDeviceAfterCheck(deviceInfo, result),

                    new RequestErrorCallback() {
                        @Override
                        public void onRequestError(RequestErrorException exception) {
                            MainFragment.this.activity.dismissLoading();
                            Toast.makeText(MainFragment.this.activity, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            this.deleteDevice3(deviceInfo, true);
        }

    }

    /**
     * Status 1 offers login, logout or dismiss. Statuses 2 and 3 offer a reload through
     * refreshIfNeeded. Any other value just hides the header, since there is nothing to report.
     */
    private void handleNetworkStatus() {
        int statusCode = ConnectionManager.getCurrent().getNetWorkState();
        if (statusCode == 1) {
            this.activity.showThreeButtonDialog("", this.statusText.getText()
                            .toString(), this.activity.getString(R.string.oginAccount_btnLogin),
                    this.activity.getString(R.string.str_cancel),
                    this.activity.getString(R.string.no_more_tips),
                    new ActivityBase.ThreeButtonCallback() {


                        private void reloadAfterLogin(Boolean result) {
                            MainFragment.this.activity.dismissLoading();
                            MainFragment.this.refreshData();
                        }

                        @Override
                        public void onNeutralClick() {
                            MainFragment.this.activity.showLoading();
                            // Logs the user out through AccountManageActivity; on success
                            // reloadAfterLogin closes loading and reloads all lists. Errors are
                            // only printed.
                            AccountManageActivity.logoutUser(ConnectionManager.getCurrent().getUserUniId()).subscribe((result) -> this.reloadAfterLogin(result), Throwable::printStackTrace);                        }

                        @Override
                        public void onPositiveClick() {
                            // Starts LoginActivity from the host activity with request code 6, so
                            // the result is delivered to the activity rather than to this
                            // fragment.
                            MainFragment.this.activity.startActivityForResult(new Intent(MainFragment.this.activity.getApplicationContext(),
                                    LoginActivity.class), 6);
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
        } else if (statusCode != 2 && statusCode != 3) {
            // No problem status, so the header is hidden without showing a dialog.
            this.statusView.setVisibility(View.GONE);
        } else {
            this.activity.showCustomConfirmDialog("", this.statusText.getText()
                    .toString(), this.activity.getString(R.string.txt_reload), this.activity.getString(R.string.str_cancel), (refresh) -> this.refreshIfNeeded(refresh));

        }

    }

    /**
     * Drops the device from local storage, deviceList and ConnectionManager without sending the
     * factory-reset command that deleteDevice3 sends. The device menu reaches it only for offline
     * or remote-only devices.
     */
    private void removeDeviceLocally(BaseDeviceInfo deviceInfo) {
        this.activity.showLoadingWithMessage(this.getString(R.string.txt_Loading));
        this.activity.dismissLoading();
        Toast.makeText(this.activity, R.string.delete_successful, Toast.LENGTH_SHORT).show();
        DeviceManager.deleteDevice(deviceInfo.getMacAddress(), this.activity);
        this.deviceList.remove(deviceInfo);
        ConnectionManager.getCurrent().deleteDevice(deviceInfo);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Shows the turn-off-mobile-data dialog only when four things hold: the activity reports
     * isLoggedIn, WifiScanner says the phone is not Wi-Fi only, no dialog is already up, and
     * either no device is listed or the first one is still connecting or offline. The first device
     * is the lowest type after the sort in reloadDevices. alertShowing blocks a second dialog
     * until a button resets it, and setCancelable(false) leaves the buttons as the only way out.
     */
    private void checkMobileNetworkDialog() {
        if (this.activity.isLoggedIn() && !WifiScanner.isWifiOnly(this.activity) && (deviceList.size() == 0
                || deviceList.get(0).getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting
                || deviceList.get(0).getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine)
                && !this.alertShowing) {
            this.alertShowing = true;
            (new AlertDialog.Builder(this.activity)).setTitle("").setMessage(R.string.turnoff_mobilenet).setCancelable(false).setPositiveButton("",
                    this::onDialogDismiss).setNeutralButton(this.getString(R.string.setup_how_to_solve), (dialog, which) -> {
                this.onHowToSolveClick(dialog, which);
            }).show();
        }

    }

    /**
     * A controllable device with no wiring type yet first gets the wiring popup, which then opens
     * its control screen. A symphony-capable device with an LED count of 0 goes to first-time
     * setup instead of, or on top of, the control screen. A non-controllable device that is
     * offline after a failed local connection triggers a reconnect by MAC; any other state shows
     * the offline dialog.
     */
    private void onDeviceClick(BaseDeviceInfo deviceInfo) {
        if (deviceInfo.isControllable()) {
            ArrayList<BaseDeviceInfo> deviceInfos = new ArrayList<>();
            deviceInfos.add(deviceInfo);
            String title = deviceInfo.getName();
            if (deviceInfo.requiresWiringType() && deviceInfo.getWiringType() == 0) {
                this.showDeviceSettingsPopup(title, deviceInfo.getDeviceType(), true, deviceInfos);
            } else {
                if (deviceInfo.supportsSymphonySetting()) {
                    DeviceCalibrationInfo calibration = (DeviceCalibrationInfo) deviceInfo;
                    if (deviceInfo.supportsLedCount() && calibration.getLedCount() == 0) {
                        if (deviceInfo instanceof SymphonyDevice) {
                            Intent intent = new Intent(this.getContext(), ((SymphonyDevice) deviceInfo).getSettingActivity());
                            intent.putExtra("mac", deviceInfo.getMacAddress());
                            // The control screen is started before the settings activity, so the
                            // settings open on top and closing them returns to the control screen.
                            this.openDeviceControl(title, deviceInfo.getDeviceType(), deviceInfos);
                            this.startActivity(intent);
                        } else {
                            this.showSymphonySettings(title, true, deviceInfos, 50, 0, 2);
                        }

                        return;
                    }
                }

                this.openDeviceControl(title, deviceInfo.getDeviceType(), deviceInfos);
            }
        } else if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine && deviceInfo.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalFailed) {
            ConnectionManager.getCurrent().ReConnection(deviceInfo.getMacAddress());
        } else {
            (new AlertDialog.Builder(this.getContext())).setTitle(R.string.device_offline).setMessage(R.string.device_offline_hint)
                    .setNegativeButton(R.string.str_cancel, (dialog, which) -> {
                    }).show();
        }

    }

    /**
     * Replaces the current user's local scenes with the server list. Each old scene's detail rows
     * are deleted before its scene row, then each server scene and its details are inserted. An
     * empty server list leaves the user with no local scenes. It runs in the map step of
     * reloadScenes, before onScenesLoaded, and sets ConnectionManager's state to 0 on success.
     */
    private List<SceneItem> saveScenesFromServer(List<SOSceneItem> soSceneItems) {
        SceneItemDao sceneItemDao = SceneItemDao.getInstance();
        SceneDetailItemDao sceneDetailItemDao = SceneDetailItemDao.getInstance();
        List<SceneItem> oldItems =
                sceneItemDao.queryByUserId(ConnectionManager.getCurrent().getUserUniId());

        for (SceneItem sceneItem : oldItems) {
            sceneDetailItemDao.deleteByMasterId(sceneItem.getUniId());
            sceneItemDao.delete(sceneItem.getUniId());
        }

        List<SceneItem> sceneList = new ArrayList<>();

        for (SOSceneItem soSceneItem : soSceneItems) {
            SceneItem sceneItem =
                    soSceneItem.toSceneItem();
            sceneItemDao.insert(sceneItem);
            sceneList.add(sceneItem);
            for (SOSceneDetailItem soSceneDetailItem : soSceneItem.sceneItems) {
                // Detail rows are linked to their scene through the server scene's sceneUniId.
                sceneDetailItemDao.insert(soSceneDetailItem.toSceneDetailItem(soSceneItem.sceneUniId));
            }
        }

        ConnectionManager.getCurrent().setState(0);
        return sceneList;
    }

    /**
     * The numeric item values, not list positions, select the action. Rename (0) is always
     * offered, move to group (1) needs canJoinGroup, and delete (2) appears only for offline or
     * remote-only devices. Wiring (6) and symphony setting (5) depend on the device's
     * capabilities.
     */
    private void showDeviceMenu(BaseDeviceInfo deviceInfo) {
        ArrayList<ListValueItem> values = new ArrayList<>(3);
        values.add(new ListValueItem(0, this.getString(R.string.txt_Rename)));
        if (deviceInfo.canJoinGroup()) {
            values.add(new ListValueItem(1, this.getString(R.string.txt_move_to_group)));
        }

        if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OffLine
                && deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            deviceInfo.getConnectionStatusLocal();
            BaseDeviceInfo.ConnectionStatusLocal localStatus = BaseDeviceInfo.ConnectionStatusLocal.LocalConnected;
        } else {
            values.add(new ListValueItem(2, this.getString(R.string.txt_delete)));
        }

        if (deviceInfo.hasWiringSetting()) {
            values.add(new ListValueItem(6, this.getString(R.string.select_wiring_type)));
        }

        if (deviceInfo.supportsSymphonySetting()) {
            values.add(new ListValueItem(5, this.getString(R.string.select_Symphony_setting)));
        }

        deviceInfo.getConnectionStatus();
        BaseDeviceInfo.ConnectionStatus state = BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE;

        ListPickerDialog dlg = new ListPickerDialog(this.activity) {
            private void onRemoveConfirmed(BaseDeviceInfo deviceInfo, boolean confirmed) {
                if (confirmed) {
                    MainFragment.this.removeDeviceLocally(deviceInfo);
                }

            }

            private void onDeleteConfirmed(BaseDeviceInfo deviceInfo, boolean confirmed) {
                if (confirmed) {
                    MainFragment.this.deleteDeviceWithConfirm(deviceInfo);
                }

            }

            private void onRouterConfirmed(BaseDeviceInfo deviceInfo, boolean confirmed) {
                if (confirmed) {
                    BleDeviceManager.startRouterSetup(MainFragment.this.activity, deviceInfo);
                }

            }

            @Override
            public void onItemSelected(int groupPosition, ListValueItem item) {
                String message;
                if (item.value == 0) {
                    MainFragment.this.showRenameDeviceDialog(deviceInfo);
                } else if (item.value == 1) {
                    MainFragment.this.moveDeviceToGroup(deviceInfo);
                } else if (item.value == 2) {
                    message = MainFragment.this.getString(R.string.Setting_DeleteResetTitle)
                            .replace("{DeviceName}", deviceInfo.getName());
                    // Confirming removes only the local records through removeDeviceLocally; no
                    // reset command is sent.
                    MainFragment.this.activity.showConfirmDialog(message, null, (confirmed) -> {
                        this.onRemoveConfirmed(deviceInfo, confirmed);
                    });
                } else if (item.value == 3) {
                    ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
                    devices.add(deviceInfo);
                    MainFragment.this.openDeviceSettings(devices);
                } else if (item.value == 4) {
                    message = MainFragment.this.getString(R.string.Setting_DeleteResetTitle)
                            .replace("{DeviceName}", deviceInfo.getName());
                    String message1 = MainFragment.this.getString(R.string.Setting_DeleteResetNote);
                    MainFragment.this.activity.showConfirmDialog(message, message1, (confirmed) -> {
                        this.onDeleteConfirmed(deviceInfo, confirmed);
                    });
                } else if (item.value == 5) {
                    ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
                    devices.add(deviceInfo);
                    if (deviceInfo instanceof SymphonyDevice) {
                        Intent intent3 = new Intent(this.getContext(), ((SymphonyDevice) deviceInfo).getSettingActivity());
                        intent3.putExtra("mac", deviceInfo.getMacAddress());
                        MainFragment.this.startActivity(intent3);
                    } else {
                        // A non-symphony device is queried first so the popup opens with its
                        // current values. If the query fails, the popup opens with the same 50, 0
                        // and 2 that onDeviceClick uses.
                        byte[] command = ProtocolCodec.buildQueryCommand();
                        MainFragment.this.activity.showLoadingWithMessage(MainFragment.this.getString(R.string.txt_Loading));
                        MainFragment.this.activity.sendDataToDevice(MainFragment.this.activity,
                                deviceInfo, command, 12, new ActivityOtherBase.ResultCallback<byte[]>() {
                                    @Override
                                    public void onError(String message, int code) {
                                        MainFragment.this.activity.dismissLoading();
                                        MainFragment.this.showSymphonySettings("", false, devices, 50, 0, 2);
                                    }

                                    @Override
                                    public void onSuccess(byte[] data) {
                                        MainFragment.this.activity.dismissLoading();
                                        // Bytes 2 and 1 of the reply are combined, in that order,
                                        // by HexUtil.toInt. Byte 10 is read unsigned, so a raw -56
                                        // becomes 200. When the IC type cannot be decoded, 1 is
                                        // used.
                                        byte[] b = new byte[]{data[2], data[1]};
                                        int s = HexUtil.toInt(b);
                                        SymphonyICTypeItem item =
                                                ProtocolCodec.StateDecoder.decodeIcType(data);
                                        int type = item != null ? item.icType : 1;
                                        int totalListItem = data[10] & 255;
                                        MainFragment.this.showSymphonySettings("", false, devices, s, type, totalListItem);
                                    }
                                });
                    }
                } else if (item.value == 6) {
                    // Type 37 goes to the plain wiring type popup and then its control screen.
                    // Other types get the popup that also picks the wire order.
                    if (deviceInfo.getDeviceType() == 37) {
                        ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
                        devices.add(deviceInfo);
                        MainFragment.this.showDeviceSettingsPopup(deviceInfo.getName(), deviceInfo.getDeviceType(), true, devices);
                    } else {
                        (new ucPopupWiringSetting(MainFragment.this.getActivity(), deviceInfo) {
                            @Override
                            public void onConfirm(SymphonyICTypeItem symphonyIC, ucPopupWiringSetting.ListItemValue value) {
                                // The IC type and order sit in the second and third bytes, and the
                                // last byte is set from ProtocolCodec.checksum(cmd, 4). BLE
                                // devices instead get CommandBuilder.buildWiringCommand, which
                                // takes only the IC type. In both cases the local wiring fields
                                // are updated without waiting for a reply.
                                byte[] cmd = new byte[]{98, (byte) symphonyIC.icType, (byte) value.getValue(), 15, 0};
                                cmd[4] = ProtocolCodec.checksum(cmd, 4);
                                if (deviceInfo.isBleDevice()) {
                                    cmd = CommandBuilder.buildWiringCommand((byte) symphonyIC.icType);
                                }

                                ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
                                devices.add(deviceInfo);
                                MainFragment.this.activity.sendCommandToDevices(cmd, devices);
                                deviceInfo.setWiringType(symphonyIC.icType);
                                deviceInfo.setWiringOrder(value.getValue());
                                MainFragment.this.adapter.notifyDataSetChanged();
                            }
                        }).showPopup(MainFragment.this.rootView);
                    }
                } else if (item.value == 7) {
                    // Asks before starting BleDeviceManager.startRouterSetup; declining does
                    // nothing.
                    message = MainFragment.this.getString(R.string.str_ble_tips_connect_router).replace("{DeviceName}", deviceInfo.getName());
                    MainFragment.this.activity.showCustomConfirmDialog(MainFragment.this.getString(R.string.str_ble_tips_connect_router_title), message, MainFragment.this.getString(R.string.str_confirm),
                            MainFragment.this.getString(R.string.str_No), (confirmed) -> this.onRouterConfirmed(deviceInfo, confirmed));
                }

            }
        };
        dlg.setItems(values);
        dlg.showPopup(this.rootView);
    }

    /**
     * Shared by the dialog's positive button; clears alertShowing so the dialog can be shown
     * again.
     */
    private void onDialogDismiss(DialogInterface dialog, int which) {
        this.alertShowing = false;
    }

    /**
     * Passes the scene to SceneEditActivity and starts it from the host activity with request code
     * 9, so the edit result goes to the activity.
     */
    private void editScene(SceneItem scene) {
        Intent intent = new Intent(this.activity, SceneEditActivity.class);
        intent.putExtra("SceneItem", scene);
        this.activity.startActivityForResult(intent, 9);
    }

    /**
     * More than one group means at least one real group besides the All devices group. Only
     * editable groups are listed, numbered in list order, with the group object carried in the tag
     * for the callback. With no real groups, the host's add-group dialog opens for this device
     * instead.
     */
    private void moveDeviceToGroup(BaseDeviceInfo deviceInfo) {
        ArrayList<ListValueItem> values = new ArrayList<>();
        if (this.groupList.size() > 1) {
            int i = 0;

            for (DeviceGroup group : this.groupList) {
                if (group.isEditable()) {
                    values.add(new ListValueItem(i, group.getName(), group));
                    ++i;
                }
            }

            ListPickerDialog dlg = new ListPickerDialog(this.activity) {
                @Override
                public void onItemSelected(int groupPosition, ListValueItem item) {
                    DeviceGroup group = (DeviceGroup) item.tag;
                    MainFragment.this.addDeviceToGroup(deviceInfo, group);
                }
            };
            dlg.setItems(values);
            dlg.showPopup(this.rootView);
        } else {
            this.activity.showAddGroupDialog(deviceInfo);
        }

    }

    /**
     * Single-device entry into startDeviceActivity; the null group makes a Flutter screen open for
     * this device rather than for a group.
     */
    private void openDeviceControl(String title, int deviceType, ArrayList<BaseDeviceInfo> deviceInfos) {
        this.startDeviceActivity(title, deviceType, deviceInfos, null);
    }

    private void showRenameDeviceDialog(BaseDeviceInfo deviceInfo) {
        String deviceName = deviceInfo.getName();
        this.activity.showInputDialog("",
                this.getString(R.string.LIST_Type_Device_rename), deviceName, (customName) -> {
                    this.renameDevice(deviceInfo, customName);
                });
    }


    /**
     * Keeps only the devices whose matchesType accepts deviceType. The last match decides the
     * wiring type extra, the Flutter check and the activity class. Three type values always open
     * ActivityTabForRGB. A Flutter-controlled device opens its Flutter screen with request code
     * 11, and everything else opens its own control activity with request code 8. When nothing
     * matches, or the match is TypeNone, no screen opens.
     */
    private void startDeviceActivity(String titles, int deviceType, ArrayList<BaseDeviceInfo> devices,
                                     DeviceGroup group) {
        AppLog.e("aaa", "device type: " + Integer.toHexString(deviceType));
        Intent intent = new Intent();
        intent.putExtra("DEVICE_TITLE", titles);
        intent.putExtra("DEVICE_TYPE", deviceType);
        ArrayList<String> MacList = new ArrayList<>();
        ArrayList<BaseDeviceInfo> deviceInfos = new ArrayList<>();
        BaseDeviceInfo deviceInfo = null;

        for (BaseDeviceInfo info : devices) {
            if (info.matchesType(deviceType)) {
                MacList.add(info.getMacAddress());
                deviceInfos.add(info);
                deviceInfo = info;
            }
        }

        if (deviceInfo != null) {
            intent.putExtra("WIRING_TYPE", deviceInfo.getWiringType());
        }

        intent.putExtra("GROUP_DEVICE_MAC", MacList);
        Intent flutterIntent;
        // These three values are among the flags computeTypeMask can return; they open the tabbed
        // RGB screen for the whole selection.
        if (deviceType != 134217728 && deviceType != 268435456 && deviceType != 536870912) {
            if (deviceInfo instanceof FlutterControlDevice) {
                Context context = this.getContext();
                if (group == null) {
                    flutterIntent = FlutterUtil.createWifiControlIntent(context, deviceInfo);
                } else {
                    flutterIntent = FlutterUtil.createWifiControlIntent(context, group,
                            deviceInfos);
                }

                this.activity.startActivityForResult(flutterIntent, 11);
                return;
            }

            if (deviceInfo != null && !(deviceInfo instanceof TypeNone)) {
                intent.setClass(this.activity, deviceInfo.getControlActivityClass());
            } else {
                return;
            }
        } else {
            intent.setClass(this.activity, ActivityTabForRGB.class);
        }

        this.activity.startActivityForResult(intent, 8);
    }

    /**
     * Linear scan by value; a null or empty list gives false, so the first type seen is always
     * added.
     */
    private boolean containsItemType(ArrayList<ListValueItem> groupTypes, int type) {
        if (groupTypes != null && groupTypes.size() > 0) {
            for (ListValueItem findItem : groupTypes) {
                if (type == findItem.value) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Completion of a server scene load. It replaces sceneItems in place because the adapter holds
     * this list, clears scenesLoading so the next reload can run, and passes the new list to the
     * hook and the widgets.
     */
    private void onScenesLoaded(List<SceneItem> list) {
        this.sceneItems.clear();
        this.sceneItems.addAll(list);
        this.adapter.notifyDataSetChanged();
        this.scenesLoading = false;
        this.onSceneListChanged(this.sceneItems);
        ConnectionManager.getCurrent().refreshWidgetScenes(this.sceneItems);
    }

    /**
     * Only getValidDevices is considered. A single device opens its own type directly. Otherwise
     * the distinct controllable types are collected: one type opens directly, several go through
     * computeTypeMask, and none does nothing.
     */
    private void onGroupClick(DeviceGroup group) {
        ArrayList<BaseDeviceInfo> devices = group.getValidDevices();
        if (devices != null && devices.size() > 0) {
            if (devices.size() == 1) {
                this.startDeviceActivity(group.getName(), devices.get(0).getDeviceType(), devices, group);
            } else {
                ArrayList<ListValueItem> groupTypes = new ArrayList<>();

                for (BaseDeviceInfo device : devices) {
                    if (device.isControllable() &&
                            !this.containsItemType(groupTypes, device.getDeviceType())) {
                        // One entry per distinct controllable type, labelled with getTypeName. For
                        // example, two devices of type A and one of type B give two entries.
                        groupTypes.add(new ListValueItem(device.getDeviceType(), device.getTypeName()));
                    }
                }

                if (groupTypes.size() > 1) {
                    int deviceType = this.computeTypeMask(devices);
                    // a type shared by all devices opens directly, otherwise the user picks one
                    if (deviceType != 33554432 && deviceType != 67108864 && deviceType != 16777216
                            && deviceType != 134217728 && deviceType != 268435456 && deviceType != 536870912) {
                        ListPickerDialog dlg = new ListPickerDialog(this.activity) {
                            @Override
                            public void onItemSelected(int groupPosition, ListValueItem item) {
                                MainFragment.this.startDeviceActivity(group.getName(),
                                        item.value, devices, group);
                            }
                        };
                        dlg.setItems(groupTypes);
                        dlg.showPopup(this.rootView);
                    } else {
                        this.startDeviceActivity(group.getName(), deviceType, devices, group);
                    }
                } else if (groupTypes.size() == 1) {
                    this.startDeviceActivity(group.getName(), groupTypes
                            .get(0).value, devices, group);
                }

            }
        }
    }

    /**
     * Offers every device in deviceList that canJoinGroup, with the group passed along so the
     * popup can show its current members. The selection replaces the group's whole membership
     * through setGroupDevices. With no eligible device, only a toast is shown.
     */
    private void showAssignDevices(DeviceGroup group) {
        ArrayList<BaseDeviceInfo> filteredGroupDevices = new ArrayList<>();

        for (BaseDeviceInfo deviceInfo : this.deviceList) {
            if (deviceInfo.canJoinGroup()) {
                filteredGroupDevices.add(deviceInfo);
            }
        }

        if (filteredGroupDevices.size() > 0) {
            DeviceSelectPopup popup = new DeviceSelectPopup(this.activity) {
                @Override
                public void onDevicesSelected(ArrayList<BaseDeviceInfo> selectedDevices) {
                    MainFragment.this.setGroupDevices(group, selectedDevices);
                }
            };
            popup.setDevices(filteredGroupDevices, group);
            popup.showPopup(this.rootView);
        } else {
            this.activity.showToastResource(R.string.no_device);
        }

    }

    /**
     * Uses the name the server returned rather than the typed text, saves it locally, then
     * refreshes the list, the scene hook and the widgets.
     */
    private void onSceneRenamed(SceneItem scene, SOSceneItem soSceneItem) {
        scene.setSceneName(soSceneItem.sceneName);
        DeviceNameStore.saveSceneItem(this.activity, scene);
        this.adapter.notifyDataSetChanged();
        this.activity.dismissLoading();
        this.onSceneListChanged(this.sceneItems);
        ConnectionManager.getCurrent().refreshWidgetScenes(scene);
    }

    /**
     * Values 0, 1 and 2 map to delete, rename and assign devices.
     */
    private void showGroupMenu(DeviceGroup group) {
        ArrayList<ListValueItem> items = new ArrayList<>(2);
        items.add(new ListValueItem(0, this.getString(R.string.txt_delete)));
        items.add(new ListValueItem(1, this.getString(R.string.txt_Rename)));
        items.add(new ListValueItem(2, this.getString(R.string.LIST_assign_device)));
        ListPickerDialog dlg = new ListPickerDialog(this.activity) {
            @Override
            public void onItemSelected(int groupPosition, ListValueItem item) {
                if (item.value == 0) {
                    MainFragment.this.deleteGroup(group);
                } else if (item.value == 1) {
                    MainFragment.this.showRenameGroup(group);
                } else if (item.value == 2) {
                    MainFragment.this.showAssignDevices(group);
                }

            }
        };
        dlg.setItems(items);
        dlg.showPopup(this.rootView);
    }

    private void showRenameGroup(DeviceGroup group) {
        this.activity.showInputDialog("", this.getString(R.string.LIST_Rename_group_Note), group.getName(), (customName) -> {
            this.renameGroup(group, customName);
        });
    }

    /**
     * The empty check uses the trimmed text, and an empty name reopens the dialog. With remote
     * login the local copy changes only after the server accepts the new name. Without it the name
     * is saved at once; this path does not call onSceneListChanged.
     */
    private void renameScene(SceneItem scene, String rawName) {
        if (rawName.trim().equals("")) {
            Toast.makeText(this.activity, this.getString(R.string.input_group_name_null), Toast.LENGTH_SHORT)
                    .show();
            this.showRenameScene(scene);
        } else if (AppSettings.getInstance().isRemoteLogin()) {
            this.activity.showLoading();
            ServerApi.saveSceneWithName(scene, rawName).subscribe((response) -> {
                this.onSceneRenamed(scene, response);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.activity.dismissLoading();
                    MainFragment.this.activity.showRequestError(exception);
                }
            });
        } else {
            scene.setSceneName(rawName);
            DeviceNameStore.saveSceneItem(this.activity, scene);
            this.adapter.notifyDataSetChanged();
            ConnectionManager.getCurrent().refreshWidgetScenes(scene);
        }

    }

    /**
     * Values 0, 1 and 2 map to delete, rename and edit.
     */
    private void showSceneMenu(SceneItem scene) {
        ArrayList<ListValueItem> items = new ArrayList<>(2);
        items.add(new ListValueItem(0, this.getString(R.string.txt_delete)));
        items.add(new ListValueItem(1, this.getString(R.string.txt_Rename)));
        items.add(new ListValueItem(2, this.getString(R.string.txt_Edit)));
        ListPickerDialog dlg = new ListPickerDialog(this.activity) {
            @Override
            public void onItemSelected(int groupPosition, ListValueItem item) {
                if (item.value == 0) {
                    MainFragment.this.deleteScene(scene);
                } else if (item.value == 1) {
                    MainFragment.this.showRenameScene(scene);
                } else if (item.value == 2) {
                    MainFragment.this.editScene(scene);
                }

            }
        };
        dlg.setItems(items);
        dlg.showPopup(this.rootView);
    }

    /**
     * With isLoggedIn true the header is always hidden. Otherwise status 1 and 2 show fixed texts,
     * status 3 shows the message of the exception stored in ConnectionManager, and any other value
     * hides the header.
     */
    private void updateStatusView() {
        if (this.activity.isLoggedIn()) {
            this.statusView.setVisibility(View.GONE);
        } else {

            int status = ConnectionManager.getCurrent().getNetWorkState();
            RuntimeException ex = ConnectionManager.getCurrent().getException();
            if (status == 1) {
                this.statusView.setVisibility(View.VISIBLE);
                this.statusText.setText(this.activity.getString(R.string.header_overdue));
            } else if (status == 2) {
                this.statusView.setVisibility(View.VISIBLE);
                this.statusText.setText(this.activity.getString(R.string.header_not_network));
            } else if (status == 3) {
                this.statusView.setVisibility(View.VISIBLE);
                this.statusText.setText(ex.getMessage());
            } else {
                this.statusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Server success path of a device rename. The boolean reply is not read; the name is applied
     * and the widgets are refreshed here, not in renameDeviceInternal.
     */
    private void onDeviceRenamed(String value, BaseDeviceInfo deviceInfo, Boolean result) {
        this.applyDeviceName(value, deviceInfo);
        ConnectionManager.getCurrent().refreshWidgetDevices(deviceInfo);
    }


    /**
     * The items list is stored by reference, so later changes to deviceList or groupList show in
     * the section without rebuilding it.
     */
    private GroupLayoutItem createGroupItem(String name, ArrayList<?> items,
                                            boolean isExpanded, GroupLayoutItem.GroupLayoutType type, boolean isExpandable) {
        GroupLayoutItem groupItem = new GroupLayoutItem<>();
        groupItem.title = name;
        groupItem.items = items;
        groupItem.expanded = isExpanded;
        groupItem.layoutType = type;
        groupItem.expandable = isExpandable;
        return groupItem;
    }

    /**
     * With remote login the group is deleted on the server first; local deletion follows only on
     * success, and an error leaves it in place. Without remote login the group is deleted locally
     * at once.
     */
    private void deleteGroup(DeviceGroup group) {
        if (AppSettings.getInstance().isRemoteLogin()) {
            this.activity.showLoading();
            ServerApi.deleteUserGroup(group.getUniId()).subscribe((result) -> {
                this.onGroupDeleteResult(group, result);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.activity.dismissLoading();
                    MainFragment.this.activity.showRequestError(exception);
                }
            });
        } else {
            this.deleteGroupLocally(group);
        }
    }

    /**
     * Runs after the host reports both lists sent. It marks every device in both parts with the
     * requested power state, then refreshes the group's devices and the group in the widgets.
     */
    private void onDevicesUpdated(ArrayList<BaseDeviceInfo> devices,
                                  boolean isOn, ArrayList<BaseDeviceInfo> devices2, DeviceGroup group) {
        this.activity.dismissLoading();

        for (BaseDeviceInfo deviceInfo : devices) {
            deviceInfo.setPowerOn(isOn);
        }

        for (BaseDeviceInfo deviceInfox : devices2) {
            deviceInfox.setPowerOn(isOn);
        }

        ConnectionManager.getCurrent().refreshWidgetDevices(group.getDevices());
        ConnectionManager.getCurrent().refreshWidgetGroup(group);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Removes the group from DeviceManager, then rebuilds groupList from scratch through
     * reloadGroups.
     */
    private void deleteGroupLocally(DeviceGroup group) {
        DeviceManager.deleteGroup(this.activity, group.getUniId());
        this.reloadGroups();
    }

    /**
     * Same server-first pattern as deleteGroup; without remote login, DeviceNameStore drops the
     * scene and the scenes are reloaded from it.
     */
    private void deleteScene(SceneItem scene) {
        if (AppSettings.getInstance().isRemoteLogin()) {
            this.activity.showLoading();
            ServerApi.deleteScene(scene.getUniId()).subscribe((result) -> {
                this.onSceneDeleteResult(scene, result);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.activity.dismissLoading();
                    MainFragment.this.activity.showRequestError(exception);
                }
            });
        } else {
            DeviceNameStore.deleteScene(this.activity, scene);
            this.reloadScenes();
        }

    }

    /**
     * Sets the power flag only when the server reported success and the device has a state object.
     * The widgets and the list are refreshed either way.
     */
    private void onRemoteCommandResult(BaseDeviceInfo deviceInfo, boolean isOn, Boolean result) {
        this.activity.dismissLoading();
        if (result && deviceInfo.getDeviceState() != null) {
            deviceInfo.setPowerOn(isOn);
        }

        ConnectionManager.getCurrent().refreshWidgetDevices(deviceInfo);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The remote request uses ServerApi.deleteGroup with an SOGroupAddDelete whose add list holds
     * this MAC and whose delete list is empty; the same request shape also removes members and
     * renames. The local path updates DeviceManager directly without a loading dialog.
     */
    private void addDeviceToGroup(BaseDeviceInfo deviceInfo, DeviceGroup group) {
        if (AppSettings.getInstance().isRemoteLogin()) {
            this.activity.showLoading();
            SOGroupAddDelete soGroupAddDelete = new SOGroupAddDelete();
            soGroupAddDelete.groupUniID = group.getUniId();
            soGroupAddDelete.groupName = group.getName();
            soGroupAddDelete.deleteGroupDevices = new ArrayList<>();
            soGroupAddDelete.addGroupDevices = new ArrayList<>();
            soGroupAddDelete.addGroupDevices.add(deviceInfo.getMacAddress());
            ServerApi.deleteGroup(soGroupAddDelete).subscribe((result) -> {
                this.onAddDeviceToGroupResult(deviceInfo, group, result);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.activity.dismissLoading();
                    MainFragment.this.activity.showRequestError(exception);
                }
            });
        } else {
            DeviceManager.addDeviceToGroup(this.activity, deviceInfo, group);
            this.refreshGroupDevices();
        }

    }

    /**
     * Bit flags describing a device's capabilities; computeTypeMask combines them with AND.
     */
    private int getDeviceTypeFlags(BaseDeviceInfo deviceInfo) {
        return deviceInfo.getTypeFlags();
    }


    /**
     * Closes the loading dialog opened by runScene after the second wave of scene commands was
     * sent.
     */
    private void onUpdateFinished() {
        this.activity.dismissLoading();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * ANDs the flags of all devices, so only bits every device has survive, then returns the first
     * of six values found, in fixed priority order. For example, flags 100663296 (33554432 +
     * 67108864) and 67108864 leave 67108864; the 33554432 test fails and the next one returns
     * 67108864. No shared flag, or an empty list, gives 0.
     */
    private int computeTypeMask(List<BaseDeviceInfo> deviceInfos) {
        int typeMask = 0;
        for (int index = 0; index < deviceInfos.size(); index++) {
            if (index == 0) {
                typeMask = this.getDeviceTypeFlags(deviceInfos.get(index));
            } else {
                typeMask &= this.getDeviceTypeFlags(deviceInfos.get(index));
            }
        }

        if ((typeMask & 33554432) == 33554432) {
            return 33554432;
        } else if ((typeMask & 67108864) == 67108864) {
            return 67108864;
        } else if ((typeMask & 16777216) == 16777216) {
            return 16777216;
        } else if ((typeMask & 134217728) == 134217728) {
            return 134217728;
        } else if ((typeMask & 268435456) == 268435456) {
            return 268435456;
        } else {
            return (typeMask & 536870912) == 536870912 ? 536870912 : 0;
        }
    }

    /**
     * Computes the difference between the current and the new membership by list contains. Devices
     * in the new list but not the old one go to the add list, and the reverse to the delete list.
     * For example, old {A, B} and new {B, C} send add [C] and delete [A]. Without remote login the
     * new list is applied directly.
     */
    private void setGroupDevices(DeviceGroup editGroup, ArrayList<BaseDeviceInfo> groupDevices) {
        if (AppSettings.getInstance().isRemoteLogin()) {
            this.activity.showLoading();
            ArrayList<String> deleteGroupDevices = new ArrayList<>();
            ArrayList<String> addGroupDevices = new ArrayList<>();

            for (BaseDeviceInfo device : groupDevices) {
                if (!editGroup.getDevices().contains(device)) {
                    addGroupDevices.add(device.getMacAddress());
                }
            }

            for (BaseDeviceInfo device : editGroup.getDevices()) {
                if (!groupDevices.contains(device)) {
                    deleteGroupDevices.add(device.getMacAddress());
                }
            }

            SOGroupAddDelete soGroupAddDelete = new SOGroupAddDelete();
            soGroupAddDelete.groupName = editGroup.getName();
            soGroupAddDelete.groupUniID = editGroup.getUniId();
            soGroupAddDelete.addGroupDevices = addGroupDevices;
            soGroupAddDelete.deleteGroupDevices = deleteGroupDevices;
            ServerApi.deleteGroup(soGroupAddDelete).subscribe((result) -> {
                this.onSetGroupDevicesResult(editGroup, groupDevices, result);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.activity.dismissLoading();
                    MainFragment.this.activity.showRequestError(exception);
                }
            });
        } else {
            this.setGroupDevicesLocally(editGroup, groupDevices);
        }

    }

    /**
     * Sends the deferred second wave of runScene; onUpdateFinished closes loading and redraws when
     * it is done.
     */
    private void delayedUpdate(ArrayList<CommandPackage> commandsOn, ArrayList<CommandPackage> commandsOff) {
        this.activity.sendCommandListsAsync(commandsOn, commandsOff, () -> {
            this.onUpdateFinished();
        });
    }

    /**
     * Replaces the group's device list with the given list object, persists the group through
     * DeviceManager and redraws.
     */
    private void setGroupDevicesLocally(DeviceGroup editGroup, ArrayList<BaseDeviceInfo> groupDevices) {
        editGroup.setDevices(groupDevices);
        DeviceManager.saveGroup(this.activity, editGroup);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The server request carries only the group id and the new name; the add and delete lists are
     * left unset.
     */
    private void renameGroupRemote(DeviceGroup currentGroup, String customName) {
        if (AppSettings.getInstance().isRemoteLogin()) {
            this.activity.showLoading();
            SOGroupAddDelete soGroupAddDelete = new SOGroupAddDelete();
            soGroupAddDelete.groupUniID = currentGroup.getUniId();
            soGroupAddDelete.groupName = customName;
            ServerApi.deleteGroup(soGroupAddDelete).subscribe((result) -> {
                this.onRenameGroupResult(currentGroup, customName, result);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.activity.dismissLoading();
                    MainFragment.this.activity.showRequestError(exception);

                }
            });
        } else {
            this.renameGroupLocally(currentGroup, customName);
        }

    }

    /**
     * When steps were deferred, the loading dialog stays open and the second wave goes out 600 ms
     * later through delayedUpdate. Otherwise loading closes now.
     */
    private void afterSend(boolean stateChanged, ArrayList<CommandPackage> noResponseText,
                           ArrayList<CommandPackage> secret) {
        if (stateChanged) {
            // devices that had to be switched on first get their commands after a short delay
            App.getHandler().postDelayed(() -> {
                this.delayedUpdate(noResponseText, secret);
            }, 600);


        } else {
            this.activity.dismissLoading();
            this.adapter.notifyDataSetChanged();
        }

    }

    /**
     * Writes the renamed group through ConnectionStore.insert, then reloads all groups so
     * groupList gets fresh objects.
     */
    private void renameGroupLocally(DeviceGroup currentGroup, String customName) {
        BaseDao dao = ConnectionStore.getInstance();
        currentGroup.setName(customName);
        dao.insert(currentGroup);
        this.reloadGroups();
    }

    /**
     * Hook called after the scene list changes.
     */
    protected void onSceneListChanged(List<SceneItem> sceneItems) {
    }

    /**
     * Stops the swipe spinner at once and shows the adapter's progress instead.
     * updateIsLoadingChanged hides that progress when ConnectionManager reports local loading
     * finished. Device loading restarts for the current SSID, and all three lists reload. The
     * first refresh also stores refreshTips so the hint never shows again.
     */
    public void refreshData() {
        Log.i(LOG_TAG, "refresh");
        this.activity.isLoggedIn();
        WifiScanner scanner = new WifiScanner(this.activity);
        swipeRefreshLayout.setRefreshing(false);
        ConnectionManager.getCurrent().startLoadDevices(scanner.getCurrentSsid());
        ConnectionManager.getCurrent().checkMqttLoginInfoIsExpired();

        this.reloadDevices();
        this.reloadGroups();
        this.reloadScenes();
        this.adapter.setShowProgress(true);
        AppSettings.getInstance().putBoolean("refreshTips", true);
        refreshTipsLayout.setVisibility(View.GONE);
    }


    public void reloadDevices() {
        deviceList.clear();
        deviceList.addAll(ConnectionManager.getCurrent().getAllAvailableDevice());
        Collections.sort(deviceList, (lhs, rhs) -> {
            // Sorts by device type and then by name. For example, types 4 and 4 named "b" and "a",
            // plus type 3, come out as the type 3 device, then "a", then "b".
            return lhs.getDeviceType() != rhs.getDeviceType() ? lhs.getDeviceType() - rhs.getDeviceType() : lhs.getName().compareTo(rhs.getName());
        });

        // Few or no devices while the activity reports isLoggedIn schedules the mobile-network
        // check 3000 ms later.
        if (deviceList.size() <= 1 && this.activity.isLoggedIn()) {
            this.scheduleDialogCheck();
        }

        ConnectionManager.getCurrent().refreshWidgetDevices(deviceList);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returns at once when the activity's isLoggedIn() is true, or when a load is already running.
     * The All devices group gets a fresh random id on every reload, recDate 0 and
     * setEditable(false), which keep it out of moveDeviceToGroup. With remote login the server
     * list is converted and stored by convertGroups; a request error falls back to the local
     * groups and records the error state.
     */
    public void reloadGroups() {
        if (this.activity.isLoggedIn()) {
            return;
        }

        synchronized (groupLock) {
            if (this.groupsLoading) {
                return;
            }

            this.groupsLoading = true;
        }

        this.groupList.clear();
        DeviceGroup devicesAll = new DeviceGroup();
        devicesAll.setUniId(UUID.randomUUID().toString());
        devicesAll.setName(this.getString(R.string.All_devices));
        devicesAll.setRemark("");
        devicesAll.setRecDate(0L);
        devicesAll.setEditable(false);
        devicesAll.setDevices(ConnectionManager.getCurrent().getAllDeviceModules());
        this.groupList.add(devicesAll);
        if (AppSettings.getInstance().isRemoteLogin()) {
            ServerApi.getUserGroupList().map(this::convertGroups).subscribe((groups) -> {
                this.onGroupsLoaded(groups);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.loadGroupsFromLocal();
                    MainFragment.this.setErrorState(exception);
                }
            });
        } else {
            this.loadGroupsFromLocal();
        }

    }

    /**
     * Same guards as reloadGroups. With remote login the server scenes replace the local ones in
     * saveScenesFromServer before onScenesLoaded runs. An error falls back to the stored scenes
     * and records the error state.
     */
    public void reloadScenes() {
        if (this.activity.isLoggedIn()) {
            return;
        }

        synchronized (sceneLock) {
            if (this.scenesLoading) {
                return;
            }

            this.scenesLoading = true;
        }

        if (AppSettings.getInstance().isRemoteLogin()) {
            ServerApi.getSceneList().map((soSceneItems) -> {
                return this.saveScenesFromServer(soSceneItems);
            }).subscribe((sceneItems) -> {
                this.onScenesLoaded(sceneItems);
            }, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    MainFragment.this.loadScenesFromLocal();
                    MainFragment.this.setErrorState(exception);
                }
            });
        } else {
            this.loadScenesFromLocal();
        }

    }

    /**
     * When isMqttReconnect is true only the devices section is built; otherwise the groups section
     * follows it. Expanded states default to true when nothing was stored. Once the adapter
     * exists, each section is expanded or collapsed to match, with the devices section at index 0
     * and the groups section at 1.
     */
    public void refreshLayoutItems(boolean isMqttReconnect) {
        this.groupItems.clear();
        GroupLayoutItem.GroupLayoutType devicesType = GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices;
        boolean devicesShouldExpand = AppSettings.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + devicesType, true);
        this.groupItems.add(this.createGroupItem(this.getString(R.string.text_Devices), this.deviceList, devicesShouldExpand, devicesType, true));

        GroupLayoutItem.GroupLayoutType groupType = GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group;
        boolean groupExpand = AppSettings.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + groupType, true);

        AppSettings.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes, true);

        if (!isMqttReconnect) {
            this.groupItems.add(this.createGroupItem(this.getString(R.string.text_Groups), this.groupList, groupExpand, groupType,
                    true));

        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            if (devicesShouldExpand) {
                this.expandableListView.expandGroup(0);
            } else {
                this.expandableListView.collapseGroup(0);
            }

            if (!isMqttReconnect) {
                if (groupExpand) {
                    this.expandableListView.expandGroup(1);
                } else {
                    this.expandableListView.collapseGroup(1);
                }
            }
        }

    }


    public void refreshAdapter() {
        this.adapter.refreshTheme();
    }

    /**
     * Rebuilds only when the section count does not match the event. AP mode with more than one
     * section drops the groups section; leaving AP mode with one section or fewer adds it back.
     * Each rebuild reloads the data and the status header.
     */
    @Subscribe
    public void apChange(ConnectionManager.ApModeEvent event) {
        boolean isMqttReconnect = event.apMode;
        Log.e("Fragment", "apChange = " + isMqttReconnect);
        if ((isMqttReconnect && this.groupItems.size() > 1 || !isMqttReconnect && this.groupItems.size() <= 1)) {
            this.refreshLayoutItems(isMqttReconnect);
            this.refreshData();
            this.updateStatusView();
        }

    }

    /**
     * Any network change only re-evaluates the status header; the data is not reloaded here.
     */
    @Subscribe
    public void checkState(ConnectionManager.NetworkChangedEvent event) {
        this.updateStatusView();
    }

    /**
     * Replaces all of the user's local groups and their device links with the server's list,
     * inserting each group and link row. A group's members are the deviceList entries whose MAC
     * matches a linked device known to DeviceDao; a group without userGroupDevices keeps whatever
     * device list the new DeviceGroup starts with. On success ConnectionManager's state is set to
     * 0.
     */
    public List<DeviceGroup> convertGroups(List<SOGroupInfo> groups) {
        String userUniId = ConnectionManager.getCurrent().getUserUniId();
        ArrayList<DeviceGroup> result = new ArrayList<>();
        ConnectionStore connectionStore = ConnectionStore.getInstance();
        GroupDeviceDao deviceGroupDao = GroupDeviceDao.getInstance();
        DeviceDao deviceDao = DeviceDao.getInstance();

        for (DeviceGroup group : connectionStore.queryByUserId(userUniId)) {
            deviceGroupDao.deleteByGroupId(group.getUniId());
            connectionStore.delete(group.getUniId());
        }

        for (SOGroupInfo soGroupInfo : groups) {
            DeviceGroup groupItem = new DeviceGroup();
            groupItem.setUniId(soGroupInfo.uniID);
            groupItem.setExpanded(soGroupInfo.expanded);
            groupItem.setName(soGroupInfo.groupName);
            groupItem.setRecDate(soGroupInfo.recDate.getTime());
            groupItem.setRemark("");
            groupItem.setUserUniId(userUniId);
            connectionStore.insert(groupItem);

            if (soGroupInfo.userGroupDevices != null) {
                ArrayList<BaseDeviceInfo> unislinkmodule = new ArrayList<>();

                for (SOGroupDevices soGroupDevices : soGroupInfo.userGroupDevices) {
                    GroupDeviceItem model = new GroupDeviceItem();
                    model.setMacAddress(soGroupDevices.macAddress);
                    model.setUniId(soGroupDevices.uniID);
                    model.setGroupUniId(soGroupDevices.groupUniID);
                    deviceGroupDao.insert(model);
                    DeviceInfo info = deviceDao.findByMacAddress(soGroupDevices.macAddress);

                    if (info != null) {
                        for (BaseDeviceInfo deviceInfo : deviceList) {
                            if (info.getMacAddress().equals(deviceInfo.getMacAddress())) {
                                unislinkmodule.add(deviceInfo);
                            }
                        }
                    }
                }

                groupItem.setDevices(unislinkmodule);
            }

            result.add(groupItem);
        }


        ConnectionManager.getCurrent().setState(0);

        return result;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, null);
    }

    /**
     * Registers this fragment with ConnectionManager before loading starts so no notification is
     * missed. When DeviceManager has pending devices on API level 23 or higher, loading runs
     * through the host's runWithPermission.
     */
    public void startDeviceLoading() {
        WifiScanner scanner = new WifiScanner(this.getContext());
        ConnectionManager.getCurrent().addObserver(this);
        if (DeviceManager.getPendingDevices().size() > 0 && Build.VERSION.SDK_INT >= 23) {
            this.activity.runWithPermission(() -> {
                ConnectionManager.getCurrent().startLoadDevices(scanner.getCurrentSsid());
            });
        } else {
            ConnectionManager.getCurrent().startLoadDevices(scanner.getCurrentSsid());
        }

        this.activity.isLoggedIn();
    }

    /**
     * Unregisters from ConnectionManager so notifications stop reaching an adapter whose views are
     * gone.
     */
    @Override
    public void onDestroyView() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().deleteObserver(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate");
        this.activity = (ActivityMain) this.getActivity();
    }


    /**
     * EventBus registration is paired with onStop, so apChange and checkState run only while the
     * fragment is started. The header is refreshed because the network state may have changed
     * while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        this.updateStatusView();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A device state change only redraws, and a device list change reloads and sorts deviceList;
     * both then recompute group membership. A loading change returns early. When loading has
     * finished it hides the adapter progress and, with no devices, isLoggedIn true and an empty
     * SSID, shows a snackbar. Any other type returns without effect.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        Log.i(LOG_TAG, "update");
        if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged)) {
            this.adapter.notifyDataSetChanged();
        } else if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged)) {
            this.reloadDevices();
        } else {
            if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_IsLoadingChanged)) {
                ConnectionManager.LocalLoadingStatus loadingStatus = ConnectionManager.getCurrent().getLocalLoadingStatus();
                if (loadingStatus == ConnectionManager.LocalLoadingStatus.LocalLoadingStatus_Finished) {
                    Log.i(LOG_TAG, " loadingStatus " + loadingStatus);
                    this.adapter.setShowProgress(false);
                    if (deviceList.size() < 1) {
                        WifiScanner scanner = new WifiScanner(this.getContext());
                        if (this.activity.isLoggedIn() && "".equals(scanner.getCurrentSsid())) {
                            this.activity.showSnackbar(this.rootView, R.string.unknown_device_370);
                        }
                    }
                }

            }
            return;
        }
        this.refreshGroupDevices();
    }

    /**
     * initViews must run first so the adapter exists before startDeviceLoading registers for
     * ConnectionManager notifications that call into it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.initViews(view);
        Log.i(LOG_TAG, "onViewCreated");
        this.startDeviceLoading();
    }
}
