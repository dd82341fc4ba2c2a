/*
 * Base activity that routes raw command bytes to devices according to their connection status, and
 * keeps a periodic query sender running while it is visible. Devices connected locally over Wi-Fi
 * or BLE get their data through ConnectionManager, while remote-only devices go through the HTTP
 * path. onStart starts the query timer and onStop stops it. startQueryTimer replaces any running
 * timer, so this class holds at most one at a time.
 */
package com.welrerio.wifi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import common.utils.hex.HexUtil;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.DeviceCommand;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.PeriodicQuerySender;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;
import welrerio.wifi.library.result.Result2;

import java.util.ArrayList;

public class ActivityOtherBase extends ActivityWithLocationPermissionForBleBase {
    /**
     * Callback for sendDataToDevice. onError receives the message and code from either the failed
     * result or the request error.
     */
    public interface ResultCallback<T>{
        void onSuccess(T result);
        void onError(String message,int errorCode);
    }


    protected PeriodicQuerySender queryTimer;
    /**
     * While this is true, onStop stops the query timer.
     */
    private boolean stopQueryOnStop = true;

    /**
     * Keeps the devices whose status is local Wi-Fi or local BLE, in input order. It returns a new
     * list, which is empty when none match.
     */
    public ArrayList<BaseDeviceInfo> filterOnlineLocal(ArrayList<BaseDeviceInfo> allDevices){
        ArrayList<BaseDeviceInfo> onlineDevices = new ArrayList<>();
        for (BaseDeviceInfo device: allDevices){
            if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE){
                onlineDevices.add(device);
            }
        }
        return onlineDevices;
    }

    public ArrayList<BaseDeviceInfo> filterRemoteOnly(ArrayList<BaseDeviceInfo> allDevices){
        ArrayList<BaseDeviceInfo> onlineDevices = new ArrayList<>();
        for (BaseDeviceInfo device: allDevices){
            if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly){
                onlineDevices.add(device);
            }
        }
        return onlineDevices;
    }

    /**
     * A device whose status is neither local nor remote-only falls into neither list and receives
     * nothing. Local sends go out item by item. The remote-only command is built only when at
     * least one such device exists, and it is handed to sendCommandsViaHttp with a null second
     * argument.
     */
    public void sendCommandToDevices(byte[] data,ArrayList<BaseDeviceInfo> devices){
        ArrayList<BaseDeviceInfo> localDevices = filterOnlineLocal(devices);
        ArrayList<BaseDeviceInfo> remoteOnlyDevices = filterRemoteOnly(devices);

        DeviceCommand commands = new DeviceCommand(localDevices ,data);
        DeviceCommand remoteOnlyCommands = null;
        if(remoteOnlyDevices.size() >0){
            remoteOnlyCommands = new DeviceCommand(remoteOnlyDevices,data);
        }
        // Items with null data are skipped, so that device is not contacted.
        for (CommandPackage.CommandItem item: commands.getDeviceCommandItems()){
            if(item.data != null)
                ConnectionManager.getCurrent().sendDataByDevice(item.device,item.data);
        }
        if(remoteOnlyCommands != null){
            sendCommandsViaHttp(remoteOnlyCommands,null);
        }
    }
    public void sendCommandBatch(CommandPackage commands){
        for (CommandPackage.CommandItem item: commands.getDeviceCommandItems()){
            if(item.data !=null)
                ConnectionManager.getCurrent().sendDataByDevice(item.device,item.data);
        }
    }

    /**
     * A local device gets a send-and-wait on an AsyncTask worker, using the caller's timeout and
     * 5000 as the other wait argument. Its callback then runs on the main thread, and code 0 means
     * success with the response bytes. A remote-only device goes through ServerApi by MAC address,
     * and the hex string reply is converted to bytes. For any other status nothing is sent and the
     * callback is never called.
     */
    public void sendDataToDevice(Context context, BaseDeviceInfo device, byte[] data, int timeout, ResultCallback<byte[]> callback){
        if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE){

            AsyncTask<BaseDeviceInfo, Void, Result2<byte[]>> task = new AsyncTask<BaseDeviceInfo, Void, Result2<byte[]>>() {
                @Override
                protected Result2<byte[]> doInBackground(BaseDeviceInfo... baseDeviceInfos) {
                    return DeviceProtocol.sendAndWaitResponse(baseDeviceInfos[0],data,timeout,5000);
                }

                @Override
                protected void onPostExecute(Result2<byte[]> result) {
                    if(result.getCode()==0){
                        callback.onSuccess(result.getData());
                    }else{
                        callback.onError(result.getMessage(),result.getCode());
                    }
                    super.onPostExecute(result);
                }
            };
            task.execute(device);
        }else if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly){
            ServerApi.sendHexRequest(device.getMacAddress(),data,timeout)
                    .subscribe(response -> callback.onSuccess(HexUtil.hexToBytes(response)), new RequestErrorCallback() {
                        @Override
                        public void onRequestError(RequestErrorException exception) {
                            callback.onError(exception.getMessage(),exception.getErrorCode());
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Starts the timer with 100 milliseconds and 2 as its times argument. It runs on every
     * onStart.
     */
    public void startSendQuery(){
        startQueryTimer(100,2);
    }
    /**
     * Stops and drops a running timer first, so repeated calls never leave two senders active.
     * Each package the new sender produces is sent through sendCommandBatch.
     */
    public void startQueryTimer(int milliseconds,int times){
        if(queryTimer != null){
            queryTimer.stop();
            queryTimer = null;
        }
        queryTimer = new PeriodicQuerySender() {
            @Override
            public void TimeToSendCommandPackageBase(CommandPackage queryCommand) {
                sendCommandBatch(queryCommand);
            }
        };
        queryTimer.StartSendQuery(milliseconds,times);
    }
    @Override
    protected void onStart() {
        super.onStart();
        startSendQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(stopQueryOnStop){
            stopQueryTimer();
        }
    }
    /**
     * Does nothing when no timer is running. It clears the field so the next startQueryTimer
     * begins fresh.
     */
    public void stopQueryTimer(){
        if(queryTimer != null){
            queryTimer.stop();
            queryTimer = null;
        }
    }
}
