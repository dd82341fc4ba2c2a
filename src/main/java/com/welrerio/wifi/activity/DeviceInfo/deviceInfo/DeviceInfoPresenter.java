/*
 * Drives the device-information screen: renaming the device, loading module details, checking for
 * and starting firmware updates, reading Wi-Fi signal strength and opening the accessibility page.
 * Each operation picks a local path or a server path. Renaming is chosen by the remote-login
 * setting; the other operations are chosen by the device's connection state. Results go back to
 * the activity. Module details come first: a successful load fills moduleDetail and then runs
 * checkFirmwareUpdate, which stores updateInfo. promptFirmwareUpdate acts only once both are set.
 */
package com.welrerio.wifi.activity.DeviceInfo.deviceInfo;

import android.content.Intent;
import android.text.TextUtils;

import common.utils.hex.HexUtil;

import com.PIX01.blev2.R;
import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.BasePresenter;
import com.welrerio.wifi.activity.DeviceInfo.AccessibilityActivity;
import com.welrerio.wifi.activity.DeviceInfo.OTAActivity;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import welrerio.wifi.library.result.Result2;
import welrerio.wifi.library.command.ATCommandService;

import common.lib.utils.LogUtil;

/**
 * 设备信息Presenter
 */

public class DeviceInfoPresenter extends BasePresenter<DeviceInfoActivity> {
    /**
     * The device being shown. Renaming and remote module loading change its name, LED version and
     * module id in place.
     */
    private final BaseDeviceInfo deviceInfo;
    /**
     * Last server answer to the version check. It is null until one arrives and is cleared again
     * when a check fails.
     */
    private SOUpdateInfo updateInfo;
    /**
     * Details parsed by the last successful module load, local or remote. Both OTA paths need them
     * to build their intents.
     */
    private ModuleDetailInfo moduleDetail;

    public DeviceInfoPresenter(BaseDeviceInfo deviceInfo, DeviceInfoActivity activity) {
        super(activity);
        this.deviceInfo = deviceInfo;
    }

    // ---- rename ----

    private void applyDeviceName(String newName) {
        // Shared last step of both rename paths. It closes the loading view, writes the name to
        // the database and updates the in-memory device and the screen. It then notifies
        // connection listeners that device state changed, so other views pick up the new name.
        activity.dismissLoadingDialog();
        DeviceManager.updateDeviceName(deviceInfo, newName, App.getInstance(), null);
        deviceInfo.setName(newName);
        activity.setDeviceName(newName);
        ConnectionManager.getCurrent().NotifyChanged(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged);
    }

    public void showRenameDialog() {
        String name = deviceInfo.getName();
        // Prefills the input with the current name. Confirming calls renameDevice with the
        // device's MAC address.
        activity.showInputDialog("", activity.getString(R.string.LIST_Type_Device_rename), name, this::onRenameConfirmed);
    }

    private void onRenameConfirmed(String name) {
        renameDevice(deviceInfo.getMacAddress(), name);
    }

    public void renameDevice(String macAddress, final String newName) {
        activity.showLoading();
        // For remote-login users the name goes to the server first and is applied only when the
        // request succeeds. Otherwise it is saved to the local name store and applied at once,
        // with no network call.
        if (AppSettings.getInstance().isRemoteLogin()) {
            SODeviceNameInfo nameInfo = new SODeviceNameInfo();
            nameInfo.deviceName = newName;
            nameInfo.macAddress = macAddress;
            activity.applyLifecycle(ServerApi.postDeviceName(nameInfo)).subscribe(
                    message -> onRenameResult(newName, message),
                    new RequestErrorCallback() {
                        @Override
                        public void onRequestError(RequestErrorException e) {
                            activity.dismissLoadingDialog();
                            activity.showRequestError(e);
                        }
                    });
        } else {
            DeviceNameStore.saveDeviceName(App.getInstance(), macAddress, newName);
            applyDeviceName(newName);
        }
    }

    /**
     * The server's Boolean reply is not inspected; any successful emission applies the new name.
     */
    private void onRenameResult(String newName, Boolean s) {
        applyDeviceName(newName);
    }

    // ---- firmware update ----

    private void checkFirmwareUpdate(ModuleDetailInfo info) {
        // When the module reports no OTA support, no check is made and updateInfo keeps its
        // previous value.
        if (!deviceInfo.getModuleInfo().isOtaSupported()) {
            return;
        }
        activity.showLoadingDialog(R.string.txt_Loading);
        activity.applyLifecycle(ServerApi.checkNewVersion(info)).subscribe(
                updateInfo -> onUpdateInfoReceived(updateInfo),
                new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException e) {
                        activity.dismissLoadingDialog();
                        // Failure hides the update indicator and clears the cached answer, so
                        // promptFirmwareUpdate will not act on old data.
                        activity.setUpdateAvailable(false);
                        updateInfo = null;
                    }
                });
    }

    private void onUpdateInfoReceived(com.welrerio.wifi.WebService.Models.SOUpdateInfo info) {
        activity.dismissLoadingDialog();
        updateInfo = info;
        LogUtil.log("TAG", "=========updateInfo:" + new Gson().toJson(updateInfo));
        activity.setUpdateAvailable(updateInfo.hasNewVersion);
    }

    public void promptFirmwareUpdate() {
        SOUpdateInfo updateInfo = this.updateInfo;
        // Needs a check that reported a new version and loaded module details; otherwise the tap
        // does nothing. An empty new firmware string also stops here.
        if (this.updateInfo != null && this.updateInfo.hasNewVersion && moduleDetail != null) {
            if (TextUtils.isEmpty(updateInfo.firmwareVerStr_New)) {
                return;
            }
            // Remotely online devices update through the remote OTA intent, built from the old
            // details and new details made from the update answer with the same device and module
            // type. Other devices get a confirmation dialog that leads to OTAActivity. Both paths
            // use request code 99.
            if (deviceInfo.isRemoteOnline()) {
                ModuleDetailInfo oldObj = moduleDetail;
                ModuleDetailInfo updObj = ModuleDetailInfo.fromDeviceInfo(oldObj.deviceType, oldObj.moduleType, this.updateInfo);
                String content = this.updateInfo.content;
                Intent intent = FlutterUtil.createRemoteOtaIntent(activity, moduleDetail, updObj, content);
                intent.putExtra("deviceId", deviceInfo.getMacAddress());
                activity.startActivityForResult(intent, 99);
            } else {
                // Dialog label: the part before the first underscore, then ".v", the LED version,
                // "." and the firmware number. For example, "AB_12" with LED version 3 and
                // firmware number 5 gives "AB.v3.5", which replaces "{%@}" in the question.
                String[] namePrefix = updateInfo.firmwareVerStr_New.split("_");
                if (namePrefix.length <= 0) {
                    return;
                }
                String str = namePrefix[0] + ".v" + updateInfo.ledversionNum_New + "." + updateInfo.firmwareVerNum_New;
                activity.showConfirmDialog("", App.getInstance().getString(R.string.ota_question).replace("{%@}", str), null, null, this::startOtaIfConfirmed);
            }
        }
    }

    private void startOtaIfConfirmed(boolean yes) {
        if (yes) {
            Intent intent = new Intent(activity, OTAActivity.class);
            intent.putExtra("ModuleDetailInfo", moduleDetail);
            intent.putExtra("macAddress", deviceInfo.getMacAddress());
            // The OTA screen gets the server's timeout along with the module details and the MAC
            // address.
            intent.putExtra("TimeOut", updateInfo.timeoutSeconds);
            activity.startActivityForResult(intent, 99);
        }
    }

    // ---- accessibility ----

    public void openAccessibilityPage() {
        Intent intent = new Intent(activity, AccessibilityActivity.class);
        intent.putExtra("macAddress", deviceInfo.getMacAddress());
        activity.startActivity(intent);
    }

    // ---- wifi strength ----

    public void loadWifiStrength() {
        Observable request;
        Consumer onSuccess;
        RequestErrorCallback onError;
        // A local connection queries the device directly over the protocol. A remotely online
        // device sends the same query command as a hex request through the server. Any other state
        // returns without a request, so the screen keeps its previous value.
        if (deviceInfo.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
            request = activity.applySchedulers(Observable.create(this::emitDeviceStatus));
            onSuccess = this::onLocalWifiStrengthReceived;
            onError = new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException e) {
                    activity.showWifiStrengthError();
                }
            };
        } else if (deviceInfo.getConnectionStatusRemote() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            return;
        } else {
            request = activity.applyLifecycle(ServerApi.sendHexRequest(deviceInfo.getMacAddress(), ProtocolCodec.buildQueryCommand(), 0x0E));
            // The remote reply is a hex string; it is decoded back to bytes in
            // onRemoteWifiStrengthReceived.
            onSuccess = (Object v) -> onRemoteWifiStrengthReceived((String) v);
            onError = new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException e) {
                    activity.showWifiStrengthError();
                }
            };
        }

        request.subscribe(onSuccess, onError);
    }

    /**
     * Emits the protocol result once, failures included, because the Result2 is passed on
     * unchanged.
     */
    private void emitDeviceStatus(ObservableEmitter<Object> e) throws Exception {
        Result2<byte[]> response = DeviceProtocol.requestData(deviceInfo, ProtocolCodec.buildQueryCommand(), 0x0E);
        e.onNext(response);
    }

    private void onLocalWifiStrengthReceived(Object o) {
        Result2 result = (Result2) o;
        // Signal strength is byte index 6 of the status reply. It is also stored under the MAC
        // followed by "SAVE_WIFI_STRENGTH", so each device keeps its own last value.
        activity.setWifiStrength(((byte[]) result.getData())[6]);
        AppSettings.getInstance().putByte(deviceInfo.getMacAddress() + "SAVE_WIFI_STRENGTH", ((byte[]) result.getData())[6]);
    }

    private void onRemoteWifiStrengthReceived(String v) {
        // After hex decoding, the remote reply is read at the same index 6 as the local one.
        byte[] bytes = HexUtil.hexToBytes(v);
        activity.setWifiStrength(bytes[6]);
        AppSettings.getInstance().putByte(deviceInfo.getMacAddress() + "SAVE_WIFI_STRENGTH", bytes[6]);
    }

    // ---- module detail ----

    public void loadModuleDetail() {
        if (deviceInfo == null) {
            return;
        }
        activity.showLoadingDialog(R.string.txt_Loading);
        // Devices online over local Wi-Fi are asked for their module version by AT command at
        // their IP address. All others go through the server by MAC. A server failure still shows
        // details parsed from an empty string.
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            activity.showLoadingIndicator();
            activity.applySchedulers(Observable.create(this::emitLocalModuleDetail)).subscribe(this::onLocalModuleDetailReceived);
        } else {
            activity.hideLoadingIndicator();
            activity.applyLifecycle(ServerApi.getOneDeviceAndState("PIXIE01", deviceInfo.getMacAddress())).subscribe(item -> onRemoteModuleReceived(item), new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException e) {
                    activity.dismissLoadingDialog();
                    activity.showInfoText(deviceInfo.parseModuleDetail("").toString());
                }
            });
        }
    }

    private void emitLocalModuleDetail(ObservableEmitter<Object> e) throws Exception {
        e.onNext(ATCommandService.getModuleVersion(deviceInfo.getIpAddress()));
    }

    private void onLocalModuleDetailReceived(Object data) {
        activity.dismissLoadingDialog();
        Result2 result = (Result2) data;
        // Code 0 means the data is the version text. It becomes moduleDetail and then drives the
        // update check. Other codes show details parsed from an empty string and leave
        // moduleDetail and updateInfo untouched.
        if (result.getCode() == 0) {
            moduleDetail = deviceInfo.parseModuleDetail((String) result.getData());
            activity.showInfoText(moduleDetail.toString());
            checkFirmwareUpdate(moduleDetail);
        } else {
            activity.showInfoText(deviceInfo.parseModuleDetail("").toString());
        }
    }

    private void onRemoteModuleReceived(SOModuleItem item) {
        activity.dismissLoadingDialog();
        // The server's LED version and module id are copied onto the device object before the
        // firmware string is parsed.
        deviceInfo.setLedVersionNum(item.ledVersionNum);
        deviceInfo.setModuleId(item.moduleID);
        moduleDetail = deviceInfo.parseModuleDetail(item.firmwareVer);
        activity.showInfoText(moduleDetail.toString());
        // Unlike the local path, the remote path checks for updates only while the device is
        // remotely online.
        if (deviceInfo.isRemoteOnline()) {
            checkFirmwareUpdate(moduleDetail);
        }
    }
}
