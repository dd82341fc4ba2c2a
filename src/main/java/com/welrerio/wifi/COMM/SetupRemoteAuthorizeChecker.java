/*
 * Records the device on the server under the user's token. startChecking(true) marks it authorized
 * and completes at once. Otherwise it starts the CheckerBase timer with a 20 s value and calls
 * bindModule right away. On success the returned flag is stored in authorized and the check
 * completes. On error a retry is posted on handler4 every 5 s until done. complete removes any
 * queued retry, and onTick does nothing, so only the server callbacks or CheckerBase end the
 * check.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.TimeZone;

/**
 * An object used to check whether the device module is linked to our server
 */
public class SetupRemoteAuthorizeChecker extends CheckerBase {

    /**
     * lock is this object, so it shares a monitor with the synchronized onTick.
     */
    SetupRemoteAuthorizeChecker lock = this;
    Boolean authorized = false;
    String token = "";
    String firmwareVersion = "";
    BaseDeviceInfo deviceInfo = null;
    private Runnable pendingCheck;
    private Handler handler4 = new Handler();

    public SetupRemoteAuthorizeChecker(BaseDeviceInfo deviceInfo, String token, String firmwareVersion) {
        this.deviceInfo = deviceInfo;
        this.token = token;
        this.firmwareVersion = firmwareVersion;
    }

    private void onSaveSuccess(Boolean isSuccess) {
        AppLog.log("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy uccessful");
        // The server's flag is stored as is, so a false result still completes, with authorized
        // false.
        this.authorized = isSuccess;
        complete();
    }

    private void saveAuthorization() {
        AppLog.log("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy");
        // Retries posted before completion do nothing once done is set.
        if (done) {
            return;
        }

        SOModuleItem module = new SOModuleItem();
        module.deviceType = deviceInfo.getDeviceType();
        module.ledVersionNum = deviceInfo.getLedVersionNum();
        module.moduleID = deviceInfo.getModuleInfo().moduleId;
        module.macAddress = deviceInfo.getMacAddress();
        module.deviceName = deviceInfo.getName();

        TimeZone timeZone = TimeZone.getDefault();
        module.timeZoneID = timeZone.getID();
        // DST savings and raw offset are sent in seconds, converted from milliseconds.
        module.dstOffset = timeZone.getDSTSavings() / 1000;
        module.rawOffset = timeZone.getRawOffset() / 1000;
        module.firmwareVer = firmwareVersion;

        ServerApi.bindModule(module, token, "SetUp")
                .subscribe(isSuccess -> {
                    onSaveSuccess(isSuccess);
                }, new RequestErrorCallback() {

                    private void retrySave() {
                        saveAuthorization();
                        // Clears pendingCheck after the retry's call has been made, since this
                        // posted Runnable has already run.
                        synchronized (lock) {
                            pendingCheck = null;
                        }
                    }

                    @Override
                    public void onRequestError(RequestErrorException e) {
                        AppLog.log("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy Error:" + e.getMessage());
                        if (done) {
                            return;
                        }
                        // Retry after a short delay
                        synchronized (lock) {
                            // The retry is kept in pendingCheck so complete can remove it from
                            // handler4.
                            pendingCheck = () -> retrySave();
                            handler4.postDelayed(pendingCheck, 5 * 1000);
                        }
                    }
                });
    }

    @Override
    protected synchronized void onTick() {
    }

    @Override
    protected void complete() {
        super.complete();
        synchronized (lock) {
            // Removes a queued retry so no server call is made after completion.
            if (pendingCheck != null) {
                handler4.removeCallbacks(pendingCheck);
            }
        }
    }

    /**
     * Start checking
     */
    public void startChecking(Boolean authorized) {
        AppLog.log("======================SetupRemoteAuthorizeChecker startChecking");
        // A null argument throws on unboxing here.
        if (authorized) {
            this.authorized = true;
            complete();
        } else {
            startTimer(20 * 1000);
            saveAuthorization();
        }
    }
}
