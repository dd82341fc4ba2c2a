/*
 * Polls a device over its BLE connection until it reports its Wi-Fi links are up, then, unless the
 * check is local only, binds the module to the user's account on the server. startChecking arms a
 * 20 s timeout from CheckerBase and makes the first network-info request. Each error or unready
 * answer schedules another attempt 5 s later through scheduleDelayed. Success or the timeout ends
 * in complete(), which sets done so later polls and bind retries return early, and cancels the
 * pending step.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionManager;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.TimeZone;

public class BleNetworkStateChecker extends CheckerBase {
    /**
     * Monitor shared with the synchronized methods of CheckerBase, since it is this object; it
     * guards pendingTask.
     */
    BleNetworkStateChecker lock = this;
    /**
     * Holds the bind result; it stays false when only the LAN was needed or the timeout came
     * first.
     */
    Boolean authorized = false;
    BleWifiInfo bleWifiInfo;
    boolean localOnly;
    String userToken = "";
    BaseDeviceInfo deviceInfo = null;
    String firmwareVersion;
    public BleNetworkStateChecker(BleWifiInfo bleWifiInfo,BaseDeviceInfo deviceInfo, String userToken,String firmwareVersion, boolean localOnly) {
        this.bleWifiInfo = bleWifiInfo;
        this.deviceInfo = deviceInfo;
        this.userToken = userToken;
        this.localOnly = localOnly;
        this.firmwareVersion=firmwareVersion;
    }
    /**
     * Builds the bind request from the device details and the phone's default time zone, with
     * offsets converted from milliseconds to seconds, e.g. a raw offset of 3600000 ms is sent as
     * 3600. A failed request retries every 5 s until complete() sets done.
     */
    private void saveAuthorization() {
        AppLog.debug("======================SetupBLENetworkStateChecker saveAuthorizationUserAnsy");
        if (done)
            return;
        SOModuleItem item = new SOModuleItem();
        item.deviceType = deviceInfo.getDeviceType();
        item.ledVersionNum = deviceInfo.getLedVersionNum();
        item.moduleID = deviceInfo.getModuleInfo().moduleId;
        item.macAddress = deviceInfo.getMacAddress();
        item.deviceName = deviceInfo.getName();
        TimeZone tz = TimeZone.getDefault();
        item.timeZoneID = tz.getID();
        item.dstOffset = tz.getDSTSavings() / 1000;
        item.rawOffset = tz.getRawOffset() / 1000;
        item.firmwareVer = firmwareVersion;
        ServerApi.bindModule(item, userToken, "SetUp").subscribe(result -> onAuthorized(result),
                new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException e) {
                        AppLog.debug("======================SetupBLENetworkStateChecker saveAuthorizationUserAnsy Error:"+e.getMessage());
                        if (done) return;
                        scheduleDelayed(()->retrySaveAuthorization(), 5000L);
                    }

                    private void retrySaveAuthorization() {
                        saveAuthorization();
                    }
                });;

    }

    /**
     * Asks the BLE connection for the device's network state; the answer and any error both arrive
     * through callbacks, so nothing is returned here.
     */
    private void checkBleNetworkState() {
        AppLog.debug("======================SetupBLENetworkStateChecker checkBLENetWorkStateAnsy");
        if (done) return;
        DeviceConnectionManager.getOrCreateConnection(bleWifiInfo.getBleDevice())
                .getNetworkInfo(result->{
                    onNetworkInfo(result);
                },
                        e->{
                             onCheckError(e);
                        });
    }
 
    private void recheckLan(){
        checkBleNetworkState();
    }
    private void recheckWan(){
        checkBleNetworkState();
    }
    private void onNetworkInfo(WifiNetworkInfo result)
    {
        // In local-only mode a LAN code of 0 is enough and the server bind is skipped, so
        // authorized stays false.
        if (localOnly) {
            if (result.getLANcode() == 0)//局域网已经链接
            {
                complete();
            }
            else {
                scheduleDelayed(() -> recheckLan(), 5000L);
            }
        }
        else {
            // Otherwise both codes must be 0 before binding; any other combination polls again in
            // 5 s.
            if (result.getLANcode() == 0 && result.getWANcode() == 0)//局域网和外网已经链接
            {
                saveAuthorization();
            }
            else {
                scheduleDelayed(() -> recheckWan(), 5000L);
            }
        }

    }
    private void retryAfterError()
    {
        checkBleNetworkState();
    }
    private void onCheckError(Throwable exception) {
        scheduleDelayed(()->retryAfterError(), 5000L);
    }
    /**
     * Wraps every delayed step: runs it, then drops the pendingTask reference under the lock.
     */
    private void runTask(Runnable runnable)
    {
        runnable.run();
        synchronized (lock) {
            pendingTask = null;
        }
    }
    private void onAuthorized(Boolean result) {
        AppLog.debug("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy uccessful");
        authorized = result;
        complete();
    }
    private Handler handler2 = new Handler();
    private Runnable pendingTask;
    /**
     * Posts the step on the Handler bound to the thread that built this checker and remembers it
     * so complete() can remove it.
     */
    private void scheduleDelayed(Runnable runnable, long delay){
        synchronized (lock) {
            Runnable task = () -> runTask(runnable);
            pendingTask = task;
            handler2.postDelayed(task, delay);
        }
    }
    
    public void startChecking() {
        AppLog.debug("======================SetupRemoteAuthorizeChecker startChecking");
        // This 20 s bound covers all polling and bind retries; when it passes, the timer calls
        // complete() with whatever authorized holds.
        startTimer(20000);;
        checkBleNetworkState();
    }

    /**
     * Progress comes from the base timer alone, so there is no per-tick work.
     */
    @Override
    protected synchronized void onTick() {

    }

    /**
     * Runs the base completion first so done is set, then removes the last scheduled step so no
     * further poll or bind runs.
     */
    @Override
    protected void complete() {
        super.complete();
        synchronized (lock) {
            Runnable task = this.pendingTask;
            if (task != null) {
                handler2.removeCallbacks(task);
            }
        }
    }

    public Boolean isAuthorized() {
        return this.authorized;
    }
}
