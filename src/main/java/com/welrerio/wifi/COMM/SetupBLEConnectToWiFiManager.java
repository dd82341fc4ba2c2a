/*
 * Drives a BLE-based device setup through four checkers in order: BLE network state,
 * phone-to-router connection, device discovery and remote authorization. start() runs
 * updateProgress every second on a Timer. Each run launches the first stage whose flag is unset
 * and maps that stage's progress into its slice of the bar, while each stage's listener sets its
 * flag. Any stage can end the run through finish(), which posts one FinishedType. Listener calls
 * are delivered through a Handler on the thread that constructed the manager.
 */
package com.welrerio.wifi.COMM;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.BleWifiInfo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SetupBLEConnectToWiFiManager {
    public interface StatusListener
    {
        void onProgress(SetupBLEConnectToWiFiManager manager, float progress);
        void onFinished(SetupBLEConnectToWiFiManager manager, FinishedType finishedType);
    }
    public enum FinishedType
    {
        FinishedType_NetworkToRouterFailed, //连接路由失败
        FinishedType_DiscorveDeviceFailed, //设备没有连接到路由
        FinishedType_Success, //设备连接到路由和云端都成功
        FinishedType_Success_RemoteOnly, //云端成功，但是局域网没有发现设备
        FinishedType_Success_LocalOnly, //云端没有成功
    }
    private SetupBLEConnectToWiFiManager self = this;
    BleWifiInfo bleWifiInfo;
    BLERouterWifiInfo routerInfo;
    BleNetworkStateChecker stateChecker;
    private boolean stateStarted = false;
    private boolean stateChecked;
    NetworkToRouterChecker routerChecker;
    private boolean routerStarted = false;
    private boolean routerChecked;
    SetupDiscoverDeviceChecker discoveryChecker;
    private boolean discoveryStarted = false;
    private boolean discoveryChecked;
    SetupRemoteAuthorizeChecker remoteChecker;
    private boolean remoteStarted = false;
    private boolean remoteChecked;

    StatusListener listener;
    Timer timer;

    /**
     * Set once by finish(); later finish calls are ignored.
     */
    Boolean finished = false;

    String ssid = "";
    String userId = "";
    BaseDeviceInfo deviceInfo = null;
    String routerPassword = "";
    boolean localOnly = false;
    String deviceId;
    public SetupBLEConnectToWiFiManager(BleWifiInfo bleWifiInfo, BLERouterWifiInfo routerInfo, String ssid, BaseDeviceInfo deviceInfo, String password, String userId, boolean localOnly) {
        this.bleWifiInfo=bleWifiInfo;
        this.routerInfo=routerInfo;
        this.ssid = ssid;
        this.deviceInfo = deviceInfo;
        this.userId = userId;
        this.routerPassword = password;
        this.localOnly = localOnly;
        // Joins the hex device type and the MAC; e.g. type 26 gives "1a_" followed by the MAC.
        deviceId=Integer.toHexString(deviceInfo.getDeviceType()) + "_" + bleWifiInfo.getMacAddress();
    }
    /**
     * Message 0 carries a Float progress and message 1 the FinishedType; both reach the listener
     * on this Handler's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    Float p = (Float)msg.obj;
                    if(listener!=null)
                        listener.onProgress(self, p);
                    break;
                case 1:
                    FinishedType ft = (FinishedType)msg.obj;
                    if (listener != null)
                    {
                        listener.onFinished(self, ft);
                    }
                    break;
            }
        }
    };
    /***
     * 1. 检查wifi状态的改变
     */
    private void startStateChecker() {
        stateChecker = new BleNetworkStateChecker(bleWifiInfo,deviceInfo,userId, deviceId,localOnly);
        stateChecker.setListener(new CheckerBase.CheckerListener() {
            @Override
            public void onChecked(CheckerBase checker) {
                stateChecked = true;
                // An authorized bind ends the whole run as success. Otherwise, including a timeout
                // or a LAN-only check, the next tick moves on to the router stage.
                if (((BleNetworkStateChecker) checker).isAuthorized())
                {
                    self.finish(FinishedType.FinishedType_Success);
                }
            }
        });
        stateChecker.startChecking();;
    }

    /***
     * 2. 检查是否连接到路由器
     */
    private void startRouterChecker() {
        routerChecker = new NetworkToRouterChecker(routerInfo, routerPassword);
        routerChecker.setListener(new CheckerBase.CheckerListener() {
            @Override
            public void onChecked(CheckerBase checker) {
                routerChecked = true;
                // Failure ends the run; success leaves routerChecked set so the next tick starts
                // discovery.
                if (!((NetworkToRouterChecker) checker).connected)
                {
                    self.finish(FinishedType.FinishedType_NetworkToRouterFailed);
                }
            }
        });
        // Android 10 and later use the inherited startChecking; older versions join through
        // WifiConnectUtils in startChecking2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            routerChecker.startChecking();
        else
            routerChecker.startChecking2();
    }

    /***
     * 3. 检查设备是否连接到路由器 或者 连接到设备wifi
     */
    private void startDiscovery(){
        discoveryChecker = new SetupDiscoverDeviceChecker(routerInfo.getS(), ssid, deviceInfo, userId, deviceId, localOnly);
        discoveryChecker.setListener(new CheckerBase.CheckerListener() {
            @Override
            public void onChecked(CheckerBase checker) {
                discoveryChecked = true;
                SetupDiscoverDeviceChecker checker2 = (SetupDiscoverDeviceChecker) checker;

                // Local-only setups finish here and set remoteChecked so the remote stage is never
                // entered.
                if (localOnly)
                {
                    remoteChecked = true;
                    if (checker2.found)
                        self.finish(FinishedType.FinishedType_Success_LocalOnly);
                    else
                        self.finish(FinishedType.FinishedType_DiscorveDeviceFailed);
                }
                else {
                    // Found or saved devices fall through to the remote stage on the next tick.
                    if (!checker2.found && !checker2.saved)
                        self.finish(FinishedType.FinishedType_DiscorveDeviceFailed);
                }
            };
        });
        discoveryChecker.startChecking();
    }

    /***
     * 4. 检查设备是否连接到网络
     */
    private void startRemoteChecker()
    {
        // Discovery is stopped first, but its saved flag is still read below. discoveryChecker
        // exists here because this stage runs only after discovery has reported.
        if (discoveryChecker != null) discoveryChecker.stop();
        remoteChecker = new SetupRemoteAuthorizeChecker(deviceInfo, userId, deviceId);
        remoteChecker.setListener(checker -> onRemoteChecked(checker));
        remoteChecker.startChecking(discoveryChecker.saved);

    }
    /**
     * Runs on the Timer thread once a second. The stages occupy 0–0.1, 0.1–0.4, 0.4–0.7 and
     * 0.7–1.0; e.g. router progress 0.5 maps to 0.5 × 0.3 + 0.1 = 0.25. A stage progress of 1 is
     * not posted, since that stage's listener decides what comes next.
     */
    private void updateProgress(){
        float p;
        if (!stateChecked)
        {
            if (!stateStarted)
            {
                stateStarted = true;
                // Each checker is built on the handler's thread rather than the Timer thread, so
                // the Handler it creates binds to that thread's Looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startStateChecker();
                    }
                });
            }
            p = stateProgress();
            if (p < 1)
            {
                p = p * 0.1f + 0f;
                postProgress(p);
            }
        }
        else if (!routerChecked)
        {
            if (!routerStarted)
            {
                routerStarted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startRouterChecker();
                    }
                });
            }
            p = routerProgress();
            if (p < 1)
            {
                p = p * 0.3f + 0.1f;
                postProgress(p);
            }
        }
        else if (!discoveryChecked)
        {
            if (!discoveryStarted)
            {
                discoveryStarted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startDiscovery();
                    }
                });
            }
            p = discoveryProgress();
            if (p < 1)
            {
                p = p * 0.3f + 0.1f + 0.3f;
                postProgress(p);
            }
        }
        else if (!remoteChecked)
        {
            if (!remoteStarted)
            {
                remoteStarted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startRemoteChecker();
                    }
                });
            }
            p = remoteProgress();
            if (p < 1)
            {
                p = p * 0.3f + 0.1f + 0.3f + 0.3f;
                postProgress(p);
            }
        }
        else{
            // All four flags are set, so polling stops.
            stopTimer();
        }
    }
    private float stateProgress() {
        if (stateChecker == null) return 0;
        return stateChecker.getProgress();
    }
    private float routerProgress() {
        if (routerChecker == null) return 0;
        return routerChecker.getProgress();
    }
    private float discoveryProgress() {
        if (discoveryChecker == null) return 0;
        return discoveryChecker.getProgress();
    }
    private float remoteProgress() {
        // Reports 1 once the remote stage is skipped or done, even if no remote checker was made.
        if (remoteChecked) return 1;
        if (remoteChecker == null) return 0;
        return remoteChecker.getProgress();
    }
    /**
     * found comes from the discovery stage that ran just before. Authorized and found gives
     * Success, authorized alone gives RemoteOnly, and any unauthorized result gives LocalOnly.
     */
    private void onRemoteChecked(CheckerBase checker)
    {
        remoteChecked = true;
        if (remoteChecker.authorized && discoveryChecker.found)
            self.finish(FinishedType.FinishedType_Success);
        else if (remoteChecker.authorized)
            self.finish(FinishedType.FinishedType_Success_RemoteOnly);
        else
            self.finish(FinishedType.FinishedType_Success_LocalOnly);
    }
    /**
     * Synchronized so the Timer thread and listener callbacks cannot both finish. Progress 1.0 is
     * queued before the result, so the listener sees a full bar first.
     */
    private synchronized void finish(FinishedType finishedType)
    {
        if (finished) return;
        finished = true;
        postProgress(1.0f);
        stopTimer();
        Message msg = handler.obtainMessage(1);
        msg.obj = finishedType;
        handler.sendMessage(msg);
    }

    private void postProgress(Float p)
    {
        Message msg = handler.obtainMessage(0);
        msg.obj = p;
        handler.sendMessage(msg);
    }
    /**
     * Restarts polling with a fresh Timer. Stage flags are not reset, so a second start resumes
     * where the first stopped.
     */
    public void start(){
        stopTimer();
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                updateProgress();
            }
        };
        timer.schedule(tt,new Date(),1000);
    }
    public void stopTimer()
    {
        if (timer != null) timer.cancel();
    }
    /**
     * Returns what discovery reports through getModuleInfo, or an empty string before discovery
     * has started.
     */
    public String getDeviceIp()
    {
        if (discoveryChecker == null) return "";
        String s = discoveryChecker.getModuleInfo();
        return s;
    }
    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }
    
}
