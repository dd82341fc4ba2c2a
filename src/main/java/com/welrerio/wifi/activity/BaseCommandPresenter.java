/*
 * Presenter for screens that control devices picked by MAC address. The constructor looks each
 * address up in the connection manager, sorts found devices into local (Wi-Fi or BLE) and
 * remote-only lists, and takes category and sub-type from the first found device, finishing the
 * activity when none is found. Commands either go straight to the devices or go through a periodic
 * query sender that startSendQuery creates; sendCommands does nothing until that sender exists. A
 * batch can also be posted through the server API, with a callback that fires on success and on
 * error alike.
 */
package com.welrerio.wifi.activity;

import android.util.Log;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.PeriodicQuerySender;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.devicehttp.ServerApi;

import common.utils.hex.HexUtil;

import java.util.ArrayList;

public class BaseCommandPresenter<T extends BaseActivity> extends BasePresenter<T> {

    protected PeriodicQuerySender commandQueryTimer;

    protected int deviceCategory;
    protected int deviceSubType;

    /**
     * The constructor replaces this with its argument, so the list is the caller's own.
     */
    protected ArrayList<String> macAddresses = new ArrayList<>();
    protected ArrayList<BaseDeviceInfo> connectedDevices = new ArrayList<>();
    /**
     * connectedDevices holds every device found; each one may also be in the local or the remote
     * list, or in neither when its status is some other value.
     */
    protected ArrayList<BaseDeviceInfo> localDevices = new ArrayList<>();         //本地已经连接的
    protected ArrayList<BaseDeviceInfo> remoteDevices = new ArrayList<>();         //远程可用的

    public BaseCommandPresenter(T activity, ArrayList<String> macAddresses) {
        super(activity);
        this.macAddresses = macAddresses;
        for (String macAddress : macAddresses) {
            BaseDeviceInfo deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(macAddress);
            if (deviceInfo == null) {
                continue;
            }
            connectedDevices.add(deviceInfo);

            if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi
                    || deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
                localDevices.add(deviceInfo);
            }
            else if(deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly){
                remoteDevices.add(deviceInfo);
            }
        }

        // With no device found the screen closes and category and sub-type stay 0.
        if (connectedDevices.size() <= 0) {
            activity.finish();
            return;
        }

        BaseDeviceInfo temp = connectedDevices.get(0);
        deviceCategory = temp.getDeviceCategory();
        deviceSubType = temp.getDeviceSubType();
    }

    private  ArrayList<SODataCommandItem> toCommandItems(CommandPackage commandPackage){
        ArrayList<SODataCommandItem> items = new ArrayList<>();
        for (CommandPackage.CommandItem item : commandPackage.getDeviceCommandItems()){
            // Items with null data are skipped; each remaining item becomes its device's MAC
            // address plus the data as hex text.
            if(item.data != null){
                SODataCommandItem commandItem = new SODataCommandItem();
                commandItem.macAddress = item.device.getMacAddress();
                commandItem.hexData = HexUtil.bytesToHex(item.data);
                items.add(commandItem);
            }
        }
        return items;
    }

    public void sendCommands(CommandPackage commandPackage, CommandPackage queryCommandPackage, boolean needSendQuery){
        // A finishing screen or a missing query sender ends the call before anything is sent.
        if (activity.isFinishing()) {
            return;
        }

        if(commandQueryTimer == null){
            return;
        }

        // With needSendQuery the package goes to the query sender to go out on its schedule;
        // otherwise each item with data is sent at once through the connection manager.
        if(needSendQuery){
            Log.i("BaseCommandPresenter", "needSendByQuery");
            commandQueryTimer.addCommandPackageToQuery(commandPackage);
        }
        else {
            Log.i("BaseCommandPresenter", "NoNeedSendByQuery");
            for (CommandPackage.CommandItem item : commandPackage.getDeviceCommandItems()) {
                if(item.data != null) {
                    ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
                }
            }
        }

        // The query package is posted only when needSendQuery is true and it has items; the
        // loading dialog shown here is closed by the callback on success or error.
        if(queryCommandPackage != null){
            if(queryCommandPackage._deviceCommandItems.size() > 0){
                if(needSendQuery){
                    activity.showLoadingDialog(R.string.txt_Loading);
                    sendCommandsWithCallback(queryCommandPackage, () -> dismissLoading());
                }
            }
        }
    }

    public void sendCommandsDirect(CommandPackage commandPackage) {
        for (CommandPackage.CommandItem item : commandPackage.getDeviceCommandItems()) {
            if(item.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
            }
        }
    }


    public interface SendCallback{
        void onDone();
    }

    private  void  dismissLoading(){
        activity.dismissLoadingDialog();
    }

    public void sendCommandsWithCallback(CommandPackage commandPackage, SendCallback callback){

        ArrayList<SODataCommandItem> items = toCommandItems(commandPackage);
        // Uses only applyLifecycle, not applySchedulers, so threading is left to ServerApi;
        // callback may be null.
        activity
                .applyLifecycle(ServerApi.sendCommandBatch(items))
                .subscribe(
                        response -> {
                            if(callback != null){
                                callback.onDone();
                            }
                        },
                        new RequestErrorCallback() {
                            @Override
                            public void onRequestError(RequestErrorException error) {
                                // Errors are not shown to the user; they end the wait exactly as a
                                // success does.
                                if(callback != null){
                                    callback.onDone();
                                }
                            }
                        });


    }

    public void startQuery() {
        // Default schedule: interval 100 and count 1, passed unchanged to the sender.
        startSendQuery(100, 1);
    }

    public void startSendQuery(int interval, int count) {
        // Any earlier sender is stopped first so only one runs; the new one hands each package to
        // sendCommandsDirect when its time comes.
        if (commandQueryTimer != null) {
            commandQueryTimer.stop();
            commandQueryTimer = null;
        }
        commandQueryTimer = new PeriodicQuerySender() {
            @Override
            public void TimeToSendCommandPackageBase(CommandPackage commandPackageToSend) {
                sendCommandsDirect(commandPackageToSend);
            }
        };
        commandQueryTimer.StartSendQuery(interval, count);
    }

    public void stopSendQuery() {
        // Afterwards sendCommands returns early until startSendQuery is called again.
        if (commandQueryTimer != null) {
            commandQueryTimer.stop();
            commandQueryTimer = null;
        }
    }
}
