/*
 * Drives a Wi-Fi device setup through four checkers in order: a network-change check built from
 * ssid, connection to the router in wifiInfo, device discovery and remote authorization. start()
 * schedules updateProgress every second on a Timer. Each run launches the first unfinished stage
 * on the Handler's thread and maps its progress into that stage's slice of the bar. Each stage's
 * listener either sets its flag or ends the run through finish(). Besides progress and the result,
 * the listener gets onReady after the network change and onAddress when discovery finds the device
 * with a non-empty address.
 */
package com.welrerio.wifi.COMM;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SetupConnectToWiFiManager {
    public interface StatusListener
    {
        void onReady();
        void onProgress(SetupConnectToWiFiManager manager, float progress);
        void onFinished(SetupConnectToWiFiManager manager, FinishedType finishedType);
        void onAddress(SetupConnectToWiFiManager manager, String address);
    }
    public enum FinishedType
    {
        FinishedType_NetworkNotChange, //没有连接到设备wifi
        FinishedType_NetworkToRouterFailed, //连接路由失败
        FinishedType_DiscorveDeviceFailed, //设备没有连接到路由
        FinishedType_Success, //设备连接到路由和云端都成功
        FinishedType_Success_RemoteOnly, //云端成功，但是局域网没有发现设备
        FinishedType_Success_LocalOnly, //云端没有成功
    }
    private SetupConnectToWiFiManager self = this;
    WifiInfo wifiInfo;

    SetupNetworkChangeChecker networkChecker;
    private boolean networkStarted = false;
    private boolean stateChecked;

    SetupNetworkToRouterChecker routerChecker;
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
     * Latch for finish(); only the first FinishedType reaches the listener.
     */
    Boolean finished = false;

    String ssid = "";
    String token = "";
    BaseDeviceInfo deviceInfo = null;
    String routerPassword = "";
    boolean localOnly = false;
    String firmwareVersion;

    public SetupConnectToWiFiManager(WifiInfo wifiInfo, String ssid, BaseDeviceInfo deviceInfo, String password, String token, String firmwareVersion, boolean localOnly) {
        this.wifiInfo=wifiInfo;
        this.ssid = ssid;
        this.deviceInfo = deviceInfo;
        this.token = token;
        this.routerPassword = password;
        this.localOnly = localOnly;
        this.firmwareVersion = firmwareVersion;
    }
    /**
     * Message codes are 0 for a Float progress, 1 for the FinishedType, 2 for the device address
     * String and 3 for ready with no payload. All of them reach the listener on the thread that
     * built this manager.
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
                        listener.onProgress(self,p);
                    break;
                case 1:
                    FinishedType ft = (FinishedType)msg.obj;
                    if (listener != null)
                    {
                        listener.onFinished(self,ft);
                    }
                    break;
                case 2:
                    String s = (String)msg.obj;
                    if (listener != null)
                    {
                        listener.onAddress(self,s);
                    }
                    break;
                case 3:
                    if (listener != null)
                    {
                        listener.onReady();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /***
     * 1. 检查wifi状态的改变
     */
    private void startNetworkCheck() {
        networkChecker = new SetupNetworkChangeChecker(ssid);
        networkChecker.setListener(new CheckerBase.CheckerListener() {
            @Override
            public void onChecked(CheckerBase checker) {
                stateChecked = true;
                // No change ends the run with NetworkNotChange. A change tells the listener it is
                // ready, and the next tick starts the router stage.
                if (!((SetupNetworkChangeChecker) checker).changed)
                {
                    self.finish(FinishedType.FinishedType_NetworkNotChange);
                }
                else
                    notifyReady();

            }
        });
        networkChecker.startChecking();;
    }

    /***
     * 2. 检查是否连接到路由器
     */
    private void startRouterCheck() {
        routerChecker = new SetupNetworkToRouterChecker(wifiInfo, routerPassword);
        routerChecker.setListener(new CheckerBase.CheckerListener() {
            @Override
            public void onChecked(CheckerBase checker) {
                routerChecked = true;
                // Only a failed router connection ends the run here; success lets the next tick
                // start discovery.
                if (!((SetupNetworkToRouterChecker) checker).connected)
                {
                    self.finish(FinishedType.FinishedType_NetworkToRouterFailed);
                }
            }
        });
        // Android 10 and later use startChecking and older versions use startChecking3, both on
        // SetupNetworkToRouterChecker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            routerChecker.startChecking();
        else
            routerChecker.startChecking3();
    }

    /***
     * 3. 检查设备是否连接到路由器 或者 连接到设备wifi
     */
    private void startDiscovery(){
        discoveryChecker = new SetupDiscoverDeviceChecker(wifiInfo.getSsid(), ssid, deviceInfo, token, firmwareVersion, localOnly);
        discoveryChecker.setListener(new CheckerBase.CheckerListener() {
            @Override
            public void onChecked(CheckerBase checker) {
                discoveryChecked = true;
                SetupDiscoverDeviceChecker checker2 = (SetupDiscoverDeviceChecker) checker;

                // Local-only setups finish here, setting remoteChecked so the remote stage is
                // skipped.
                if (localOnly)
                {
                    remoteChecked = true;
                    if (checker2.found)
                        self.finish(FinishedType.FinishedType_Success_LocalOnly);
                    else
                        self.finish(FinishedType.FinishedType_DiscorveDeviceFailed);
                }
                else{
                    // Found or saved devices go on to the remote stage. Only a found device has an
                    // address to report, and a null or empty one is not posted.
                    if (checker2.found || checker2.saved)
                    {
                        if (checker2.found)
                        {
                            String s = getDeviceIp();
                            if (s!=null && !s.isEmpty())
                                postAddress(s);
                        }
                    }
                    else
                        self.finish(FinishedType.FinishedType_DiscorveDeviceFailed);
                }
            };
        });
        discoveryChecker.startChecking();
    }

    /***
     * 4. 检查设备是否连接到网络
     */
    private void startRemoteCheck()
    {
        // Stops discovery before the remote check, though its found and saved flags are still read
        // later. discoveryChecker is set because this stage only follows discovery.
        if (discoveryChecker != null) discoveryChecker.stop();
        remoteChecker = new SetupRemoteAuthorizeChecker(deviceInfo, token, firmwareVersion);
        remoteChecker.setListener(checker -> onRemoteChecked(checker));
        remoteChecker.startChecking(discoveryChecker.saved);

    }
    /**
     * Called once a second on the Timer thread. The stage slices are 0–0.1, 0.1–0.4, 0.4–0.7 and
     * 0.7–1.0; e.g. discovery at 0.5 gives 0.5 × 0.3 + 0.4 = 0.55. A stage progress of 1 posts
     * nothing, leaving the listener's result to decide the next stage.
     */
    private void updateProgress(){
        float p;

        if (!stateChecked)
        {
            if (!networkStarted)
            {
                networkStarted = true;
                // Built on the handler's thread, not the Timer thread, so each checker's own
                // Handler binds to that thread's Looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.startNetworkCheck();
                    }
                });
            }
            p = networkProgress();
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
                        self.startRouterCheck();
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
                        self.startRemoteCheck();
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
            // Every stage has reported, so polling stops.
            stopTimer();
        }
    }
    private float networkProgress() {
        if (networkChecker == null) return 0;
        return networkChecker.getProgress();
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
        // A skipped remote stage counts as complete.
        if (remoteChecked) return 1;
        if (remoteChecker == null) return 0;
        return remoteChecker.getProgress();
    }
    /**
     * Reads authorized from the remote checker and found from discovery. Both give Success,
     * authorized alone gives RemoteOnly, and not authorized gives LocalOnly whatever discovery
     * found.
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
     * Synchronized because both the Timer thread and Handler callbacks can end the run. The 1.0
     * progress message is queued before the result, so the listener sees it first.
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
     * Sends message 3 once the network-change stage reports a change.
     */
    private synchronized void notifyReady()
    {
        Message msg = handler.obtainMessage(3);
        handler.sendMessage(msg);
    }
    private synchronized void postAddress(String address)
    {
        Message msg = handler.obtainMessage(2);
        msg.obj = address;
        handler.sendMessage(msg);
    }

    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }
    /**
     * Polling restarts, but the stage flags keep their values, so a repeated start continues from
     * the current stage.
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
    public String getDeviceIp()
    {
        // The found module's address; an empty string until discovery has found the device.
        if (discoveryChecker == null) return "";
        String s = discoveryChecker.module == null ? "" : discoveryChecker.module.getIp();
        return s;
    }
}
