/*
 * Treats setup as finished when either of two checks succeeds. startChecking posts a server bind
 * of the device under token, run after 5 s; a failed bind is retried every 5 s until done, and
 * success sets saved. Each tick also starts a deep UDP scan, if none is running, that looks for a
 * module with the device's MAC; a match sets found and module. Both paths end in complete(), which
 * removes any queued bind and stops the scan. skipCheck turns off the bind path. pendingCheck and
 * handler are shared across threads under lock.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

import common.utils.hex.HexUtil;

import welrerio.wifi.library.net.WifiScanner;

import java.net.SocketException;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * An object used to check whether the device module is linked to our server
 */
public class SetupDiscoverDeviceChecker extends CheckerBase {

    /**
     * lock is this object, so synchronized(lock) blocks and the synchronized methods share one
     * monitor.
     */
    SetupDiscoverDeviceChecker lock = this;
    DeviceDiscover discoverer;
    Boolean found = false;
    String token;
    Boolean saved = false;
    String deviceId = "";
    String account = "";
    BaseDeviceInfo deviceInfo = null;
    /**
     * When true, saveAuthorization returns at once, so only local discovery can complete the
     * check.
     */
    boolean skipCheck = false;
    String firmwareVersion = "";
    /**
     * The discovered module whose MAC matched; getModuleInfo reads its id.
     */
    welrerio.wifi.library.model.Module module;
    /**
     * The single Runnable posted on handler, whether the first bind or a retry; complete removes
     * it.
     */
    private Runnable pendingCheck;
    /**
     * Handler() binds to the constructing thread's looper; the bind and its retries run there.
     */
    private Handler handler = new Handler();


    public SetupDiscoverDeviceChecker(String deviceID, String account1, BaseDeviceInfo deviceInfo, String token, String firmwareVersion, boolean skipCheck) {
        this.deviceId = deviceID;
        this.account = account1;
        this.deviceInfo = deviceInfo;
        this.token = token;
        this.firmwareVersion = firmwareVersion;
        this.skipCheck = skipCheck;

    }

    /**
     * Any success completes; the Boolean value is not checked.
     */
    private void onSaveSuccess(Boolean isSuccess) {
        AppLog.log("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy uccessful");
        saved = true;
        complete();
    }

    private void saveAuthorization() {

        if (skipCheck) {
            return;
        }

        AppLog.log("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy");
        // Once complete has run, neither the first bind nor a retry sends anything.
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
        // Offsets are sent in seconds; for example, a raw offset of 28800000 ms becomes 28800.
        module.dstOffset = timeZone.getDSTSavings() / 1000;
        module.rawOffset = timeZone.getRawOffset() / 1000;
        module.firmwareVer = firmwareVersion;

        ServerApi.bindModule(module, token, "SetUp")
                .subscribe(isSuccess -> {
                    onSaveSuccess(isSuccess);
                }, new RequestErrorCallback() {
                    // Runs on handler's thread. It sends the bind again, then clears pendingCheck,
                    // since this posted Runnable has already run.
                    private void retrySave() {
                        saveAuthorization();
                        synchronized (lock) {
                            pendingCheck = null;
                        }
                    }

                    @Override
                    public void onRequestError(RequestErrorException e) {
                        AppLog.log("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy Error:" + e.getMessage());
                        // No retry is queued once the checker is done.
                        if (done) {
                            return;
                        }
                        // Retry after a short delay
                        synchronized (lock) {
                            // Storing the retry in pendingCheck lets complete cancel it. Failures
                            // keep rescheduling every 5 s until done.
                            pendingCheck = () -> retrySave();
                            handler.postDelayed(pendingCheck, 5 * 1000);
                        }
                    }
                });
    }

    /**
     * Does nothing while a scan exists or Wi-Fi is off; the next tick tries again.
     */
    private synchronized void startLocalDiscovery() {
        AppLog.log("SetupDiscorveDeviceChecker startDiscoverLocalDevice");
        if (discoverer == null) {
            WifiScanner wifiScanner = new WifiScanner(App.getInstance());
            if (wifiScanner.isWifiConnected()) {
                int currentIp = wifiScanner.getIpAddress();
                AppLog.log("SetupDiscorveDeviceChecker startDiscoverLocalDevice currentIp:" + HexUtil.intToIp(currentIp));
                discoverer = new DeviceDiscover(currentIp);
                discoverer.setListener(new DeviceDiscover.DiscoverListener() {

                    @Override
                    public void onFoundModule(DeviceDiscover hfLEDDiscover, welrerio.wifi.library.model.Module module) {
                        if (done) {
                            return;
                        }
                        // Only the device's own MAC, compared without case, ends the check; other
                        // modules are ignored.
                        if (module.getMacAddress().equalsIgnoreCase(deviceInfo.getMacAddress())) {
                            SetupDiscoverDeviceChecker.this.module = module;
                            found = true;
                            complete();
                        }
                    }

                    @Override
                    public void onProgressChanged(DeviceDiscover hfLEDDiscover, int i) {
                    }

                    @Override
                    public void onScanFinished(DeviceDiscover hfLEDDiscover, HashMap<String, welrerio.wifi.library.model.Module> modules) {
                        // A scan that ends without a match drops the discoverer, so the next tick
                        // starts a fresh one.
                        stopLocalDiscovery();
                    }
                });
                try {
                    // If the socket cannot be opened, the discoverer is discarded so a later tick
                    // can retry.
                    discoverer.startDeepScan();
                } catch (SocketException e) {
                    e.printStackTrace();
                    discoverer.setListener(null);
                    discoverer = null;
                }
            }
        }
    }

    private synchronized void stopLocalDiscovery() {
        if (discoverer != null) {
            // The listener is detached first, so found-module messages still queued on the handler
            // reach no one after abort.
            discoverer.setListener(null);
            discoverer.abort();
            discoverer = null;
        }
    }

    @Override
    protected synchronized void onTick() {
        // Each tick starts a scan only if none is running.
        startLocalDiscovery();
    }

    @Override
    protected void complete() {
        super.complete();
        synchronized (lock) {
            if (pendingCheck != null) {
                // Removes the queued first bind or retry so no server call starts after
                // completion.
                handler.removeCallbacks(pendingCheck);
            }
        }
        stopLocalDiscovery();
    }

    public String getModuleInfo() {
        // An empty string until a matching module has been found.
        if (module == null) {
            return "";
        }
        return module.getModuleId();
    }

    /**
     * Start checking
     */
    public void startChecking() {
        AppLog.log("======================SetupDiscorveDeviceChecker startChecking");
        // The timer starts with 20 s, and the first server bind is posted to run 5 s later.
        startTimer(20 * 1000);
        synchronized (lock) {
            pendingCheck = new Runnable() {
                @Override
                public void run() {
                    saveAuthorization();
                    synchronized (lock) {
                        pendingCheck = null;
                    }
                }
            };
            handler.postDelayed(pendingCheck, 5 * 1000);
        }
    }

    public void stop() {
        // Stops the timer, the listener and the scan without calling complete.
        stopTimer();
        this.listener = null;
        stopLocalDiscovery();
    }
}
