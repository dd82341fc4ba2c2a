/*
 * Holds the power-on mode and memory switch for one device and moves them between the device and
 * the screen off the main thread. loadSettings sends a fixed request and, on success, parses the
 * reply and pushes both values into the activity. The activity's setters write user changes back
 * through setMode and setMemoryModeOn. saveSettings builds a command from the two current fields
 * and sends it, showing a toast only on failure. Both tasks show the activity's loading indicator
 * before they start and dismiss it when they end.
 */
package com.welrerio.wifi.activity.ElectrificationReaction;

import android.os.AsyncTask;

import common.utils.hex.HexUtil;
import welrerio.wifi.library.result.Result2;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.CommandBuilder;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.BasePresenter;

public class ElectrificationReactionController extends BasePresenter<ElectrificationReactionActivity> {
    private final BaseDeviceInfo deviceInfo;
    /**
     * The activity shows 2 as memory mode and every other value as always-on.
     */
    private int mode;
    private boolean memoryModeOn;
    public ElectrificationReactionController(BaseDeviceInfo deviceInfo, ElectrificationReactionActivity activity){
        super(activity);
        this.deviceInfo = deviceInfo;

    }

    protected void loadSettings(){
        activity.showLoading();
        // Device I/O runs in doInBackground, and values reach the views only in onPostExecute on
        // the main thread.
        new AsyncTask<BaseDeviceInfo, Void, Result2<byte[]>>() {
            @Override
            protected Result2<byte[]> doInBackground(BaseDeviceInfo... baseDeviceInfos) {
                String cmdStr = "E00C";
                byte[] cmd = HexUtil.hexToBytes(cmdStr);
                Result2<byte[]> result = DeviceProtocol.requestData(deviceInfo, cmd, 11);

                return result;
            }

            @Override
            protected void onPostExecute(Result2<byte[]> result2) {
                activity.dismissLoadingDialog();
                // Code 0 counts as success; any other code shows the result's message, and
                // confirming that alert closes the screen.
                if(result2.getCode() == 0){
                    // data[2] 为模式，data[3] 为记忆开关
                    byte[] data = result2.getData();
                    // At least four bytes are needed for indexes 2 and 3; a reply ending in 2, 1
                    // gives memory mode with the switch on, while a three-byte reply is reported
                    // as an error.
                    if(data.length > 3) {
                        mode = data[2];
                        // Only a byte of exactly 1 turns the switch on; 0 and every other value
                        // mean off.
                        memoryModeOn = data[3] == 1;
                        activity.setModeUi(mode);
                        activity.setMemoryModeOn(memoryModeOn);
                    }else {
                        activity.showLoadError("response data is null");
                    }
                }else {
                    activity.showLoadError(result2.getMessage());
                }
            }

            @Override
            protected void onCancelled() {
                // A cancelled task skips onPostExecute, so the loading indicator is hidden here
                // instead.
                activity.dismissLoadingDialog();
            }

        }.execute(deviceInfo);
    }

    protected void saveSettings(){
        activity.showLoading();
        new AsyncTask<Void, Void, Result2<Boolean>>() {
            @Override
            protected Result2<Boolean> doInBackground(Void... voids) {

                // Sends the values the activity set last, not values read back from the device.
                byte[] cmd = CommandBuilder.buildPowerOnModeCommand(mode,memoryModeOn);
                Result2<Boolean> result = DeviceProtocol.sendCommand(deviceInfo, cmd);

                return result;
            }
            @Override
            protected void onPostExecute(Result2<Boolean> booleanResult2) {
                super.onPostExecute(booleanResult2);

                activity.dismissLoadingDialog();
                // Success is silent; only a nonzero code gives the user feedback.
                if(booleanResult2.getCode() != 0){
                    activity.showToastRes(R.string.java_SettingFailed_try_again);
                }
            }
        }.execute();
    }
    protected void setMode(int mode) {
        this.mode = mode;
    }

    protected void setMemoryModeOn(boolean memoryModeOn) {
        this.memoryModeOn = memoryModeOn;
    }
}
