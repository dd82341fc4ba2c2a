/*
 * Lists nearby lights found by a Bluetooth scan and lets the user pick one, then reads its details
 * and opens the matching router setup screen. A Bluetooth entry is reached over Bluetooth, and
 * falls back to joining the light's own Wi-Fi network after two failed connects when it has one. A
 * Wi-Fi entry, or a phone already on the light's network, goes through three steps: loadApModule
 * finds the module over UDP, loadWifiModuleInfo reads its MAC ID when required, and loadModuleInfo
 * queries its state. Each step either passes on to the next or shows a retry, Wi-Fi settings or
 * help dialog. The shared connectionError record gathers context on the way and is sent with error
 * reports and with the setup intents. Posted tasks on the app-wide handler drive the delayed list
 * refreshes and must be removed in onDestroy.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.PIX01.blev2.R;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityHowToSolveAdd;
import com.welrerio.wifi.ActivityWithLocationPermissionBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.ble.discover.BleScanController;
import com.welrerio.wifi.COMM.LedCommandRequest;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Common.SetupHelpDialog;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.ModuleType;
import com.welrerio.wifi.LwlEventBus.ThreadMode;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.LwlEventBus.Subscribe;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.activity.DeviceSetup.ble.ActivitySettingConnectRouterForBle;
import com.welrerio.wifi.activity.DeviceSetup.ble.BluetoothStateBroadcastReceive;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleDeviceApi;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionManager;
import com.welrerio.wifi.activity.DsBridge.Feedback.FeedbackActivity;
import com.welrerio.wifi.adapter.WifiListAdapter2;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;
import com.welrerio.wifi.bug.ErrorReporter;
import com.welrerio.wifi.bug.ScanWifiException;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.observer.EventPoster;
import com.welrerio.wifi.view.FloatButton;

import io.reactivex.Observable;

import welrerio.wifi.library.result.Result2;
import welrerio.wifi.library.command.ATCommandService;
import welrerio.wifi.library.net.WifiScanner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import welrerio.wifi.library.model.Module;
import welrerio.wifi.library.net.WifiConnectUtils;
import welrerio.wifi.library.net.ModernWifiConnector;
import welrerio.wifi.library.net.WifiConnector;

public class AddDeviceActivity extends ActivityWithLocationPermissionBase {
    private static final String TAG = AddDeviceActivity.class.getName();
    /**
     * Adapter over wifiList, so every change to that list must be followed by notifyDataSetChanged
     * on this adapter.
     */
    private WifiListAdapter2 deviceAdapter;
    /**
     * Pending task that starts the module load when the phone is already on a light's network;
     * kept so onDestroy can cancel it.
     */
    private Runnable deviceInfoTask;
    /**
     * Context for error reports, filled as the flow advances (SSID, account, module, module IP)
     * and passed to both setup screens in their intents.
     */
    private ConnectRemoteErrorBean connectionError = new ConnectRemoteErrorBean();
    private BleScanController deviceScanner;
    /**
     * Device type of the last light whose state loaded; 0 means none yet. openFaqPage adds it to
     * the help page when nonzero, and each new loadApModule resets it.
     */
    private int deviceType = 0;
    /**
     * The single pending delayed refresh; refreshDeviceListDelayed cancels it before posting a new
     * one so only one is ever queued.
     */
    private Runnable delayedRefreshTask;
    private FloatButton supportStaffButton;
    private LinearLayout searchingLayout;
    private ProgressBar searchProgressBar;
    private TextView searchTextView;
    private RelativeLayout noScanLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Read once in onCreate; when true the feedback button stays hidden. It is also passed to
     * ErrorReporter with each report.
     */
    boolean localOnlyMode;
    private AddDeviceActivity activity = this;
    /**
     * App-wide handler rather than one owned by this screen, so its posted tasks outlive the
     * activity unless onDestroy removes them.
     */
    private Handler handler = App.getHandler();
    /**
     * Rows shown in the list; the event handler refills it from the scanner, and a row click looks
     * up entries by position.
     */
    private ArrayList<WifiInfo> wifiList = new ArrayList<>();

    /**
     * startDeviceScan only starts a scan while this stays below 4.
     */
    int refreshCount = 0;
    /**
     * Wi-Fi connect retries the user accepted; only consulted below API 23, where one retry is
     * offered before the settings dialog.
     */
    int connectRetryCount = 0;
    /**
     * Count of delayed retries after UDP discovery returns code -88; each fresh discovery entry
     * point resets it to 0 first.
     */
    int loadRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and views are set up before discovery starts, because the discovery and refresh
        // paths touch refreshLayout and the other views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.supportStaffButton = findViewById(R.id.btn_support_staff);
        toolbar.setTitle(R.string.actionBar_title_Setup);
        setSupportActionBar(toolbar);
        deviceScanner = BleScanController.getInstance();
        initViews();
        localOnlyMode = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
        // From API 23 a location-permission request comes first and discovery plus the Bluetooth
        // tips start in its callback; older versions start them at once.
        if (Build.VERSION.SDK_INT >= 23) {
            requestLocationPermission(this::initAfterPermission);
        } else {
            startDeviceDiscovery();
            initBleTips();
        }
        if (!localOnlyMode) {
            this.supportStaffButton.setVisibility(View.VISIBLE);
            this.supportStaffButton.setOnClickListener(this::openFeedback);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            WifiScanner wifiScanner = new WifiScanner(this.context);
            if (ApModeChecker.isConnectedToDeviceAp(wifiScanner)) {
                loadRetryCount = 0;
                loadApModule(wifiScanner.getCurrentSsid());
                return;
            }
            return;
        }
        scheduleRefresh();
    }

    /**
     * Posted by startDeviceDiscovery after a 2 second delay. It clears the loading view, because
     * loadApModule shows its own.
     */
    private void restartApModuleLoad(WifiScanner wifiScanner) {
        dismissLoading();
        loadRetryCount = 0;
        loadApModule(wifiScanner.getCurrentSsid());
    }

    /**
     * Retry handler for the plain load-failure dialog. The boolean is the user's choice, and only
     * a confirm reloads the device state; it does the same as retryModuleInfoLoad.
     */
    private void loadModuleOnRetry(welrerio.wifi.library.model.Module module, String ssid, String macId, String firmwareVer, boolean boolVar) {
        if (boolVar) {
            showLoadingWithMessage(getString(R.string.txt_Loading));
            loadModuleInfo(module, ssid, macId, firmwareVer);
        }
    }

    /**
     * Last step of the setup path, and it runs with the queryDeviceState result. On code 0 the
     * stored device record for this MAC is fetched or created, then DeviceFactory builds a typed
     * device filled from the module and the returned DeviceState, and the router setup screen
     * opens. On failure the current SSID decides the dialog: still on a light's network gives a
     * report plus a retry prompt (a separate text when a VPN is active), and any other network
     * gives the Wi-Fi change dialog.
     */
    private void onModuleInfoLoaded(welrerio.wifi.library.model.Module module, String firmwareVer, String ssid, String macId, Object resultObj) {
        Result2 result = (Result2) resultObj;
        activity.dismissLoading();
        WifiScanner wifiScanner = new WifiScanner(this.context);
        if (result.getCode() == 0) {
            DeviceInfo getOrCreateDevice = DeviceManager.findOrCreateDevice(module.getMacAddress(), App.getContext());
            BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(((DeviceState) result.getData()).getDeviceType(), getOrCreateDevice);
            baseDeviceInfo.setIpAddress(module.getIp());
            baseDeviceInfo.setMacAddress(module.getMacAddress());
            baseDeviceInfo.setLedVersionNum(((DeviceState) result.getData()).getLedVersionNum());
            baseDeviceInfo.setModuleId(module.getModuleId());
            baseDeviceInfo.setDeviceState((DeviceState) result.getData());
            baseDeviceInfo.setFirmwareVersion(firmwareVer);
            this.deviceType = baseDeviceInfo.getDeviceType();
            startSetupRouterActivity(baseDeviceInfo, ssid, macId, firmwareVer);
            return;
        }
        if (ApModeChecker.isDeviceApSsid(wifiScanner.getCurrentSsid())) {
            // Error reporting runs on its own thread so the dialog below is not held up.
            new Thread(this::reportDeviceInfoLoadError).start();
            if (ApModeChecker.isVpnActive()) {
                showCustomConfirmDialog("", getString(R.string.setup_load_info_fail_VPN), getString(R.string.remote_ReTry), getString(R.string.str_cancel), v -> retryModuleInfoLoad(module, ssid, macId, firmwareVer, v));
                return;
            } else {
                showCustomConfirmDialog("", getString(R.string.setup_load_info_fail), getString(R.string.remote_ReTry), getString(R.string.str_cancel), v -> loadModuleOnRetry(module, ssid, macId, firmwareVer, v));
                return;
            }
        }
        showWifiChangeDialog(ssid, wifiScanner.getCurrentSsid());
    }

    /**
     * First step of setup: discovers the module on the light's network over UDP off the main
     * thread and passes the last result to onApModuleLoaded. The loading view stays up until a
     * later step or a failure dismisses it.
     */
    private void loadApModule(String ssid) {
        this.deviceType = 0;
        showLoadingWithMessage(getString(R.string.txt_Loading));
        ApiRequest.call(Observable.create(e -> {
            Result2 result = null;
            // Up to two attempts to read the module info over UDP
            for (int result2 = 0; result2 < 2; result2++) {
                result = ATCommandService.getModuleInfoForAPDiscorver();
                if (result.getCode() == 0) {
                    break;
                } else {
                    AppLog.log("ATCommandService.getModuleInfoForAPDiscorver() error:" + result.getMessage() + ",code: " + result.getCode());
                }
            }

            // If both attempts fail, the second failure is the one emitted.
            e.onNext(result);
        })).subscribe(obj -> onApModuleLoaded(ssid, obj));
    }

    /**
     * Reports a failed MAC ID read, tagged with a fixed scene number and the connectionError
     * context.
     */
    private void reportMacIdLoadError() {
        CrashReport.setUserSceneTag(this.activity, 103790);
        ErrorReporter.report(this.activity, this.localOnlyMode, "加载MacID错误", this.connectionError);
    }

    /**
     * Routes the discovery result. On success the module goes into connectionError, and then
     * either a snackbar warns of an unsupported module, or the MAC ID read comes first for modules
     * that need a security ID, or the state query runs at once with empty MAC ID and firmware
     * strings. On failure it first checks whether the phone has left the light's network.
     */
    private void onApModuleLoaded(String ssid, Object resultObj) {
        Result2 result = (Result2) resultObj;
        WifiScanner wifiScanner = new WifiScanner(this.context);
        if (result.getCode() == 0) {
            welrerio.wifi.library.model.Module module = (welrerio.wifi.library.model.Module) result.getData();
            this.connectionError.module = module;
            this.connectionError.moduleIp = module.getIp();
            if (BaseDeviceInfo.isUnsupportedModule(ModuleType.Companion.fromModuleId(module.getModuleId()))) {
                dismissLoading();
                showSnackbar(refreshLayout, R.string.unknown_device_370);
            } else if (BaseDeviceInfo.requiresSecurityId(module.getModuleId())) {
                loadWifiModuleInfo(module, module.getIp(), ssid);
            } else {
                loadModuleInfo(module, ssid, "", "");
            }

            return;
        } else if (!ApModeChecker.isDeviceApSsid(wifiScanner.getCurrentSsid())) {
            dismissLoading();
            showWifiChangeDialog(ssid, wifiScanner.getCurrentSsid());
            return;
        }

        // Code -88 is retried up to three times before giving up
        if (result.getCode() == -88 && this.loadRetryCount < 3) {
            App.getHandler().postDelayed(() -> retryLoadApModule(ssid), 1000);
            return;
        }

        new Thread(() -> reportApModuleLoadError(result)).start();
        dismissLoading();
        // Any double quotes around the SSID are removed, and it is put where the text has {SSID};
        // the character classes match the braces literally. Example: an SSID of "LED_01" in quotes
        // fills the text in as LED_01.
        showThreeButtonDialog("", getString(R.string.setup_load_info_fail_APDiscorver).replaceAll("[{]SSID[}]", ssid.replaceAll("\"", "")), getString(R.string.str_OK), getString(R.string.str_cancel), getString(R.string.setup_how_to_solve), new ActivityBase.ThreeButtonCallback() {

            @Override
            public void onNeutralClick() {
                openHowToSolve();
            }

            @Override
            public void onPositiveClick() {
                // OK opens system Wi-Fi settings with request 13, so onActivityResult can restart
                // discovery when the user comes back.
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivityForResult(intent, 13);

            }

            @Override
            public void onNegativeClick() {
            }
        });

    }

    private void reportApModuleLoadError(Result2 result) {
        CrashReport.setUserSceneTag(this.activity, 103790);
        ErrorReporter.report(this.activity, this.localOnlyMode, "udp获取模块信息错误" + result.getMessage() + ",code:" + result.getCode(), this.connectionError);
    }

    /**
     * Called from the delayed -88 retry; the count goes up before the reload so the limit in
     * onApModuleLoaded is checked against the new value.
     */
    private void retryLoadApModule(String ssid) {
        this.loadRetryCount = this.loadRetryCount + 1;
        AppLog.log("loadAPModuleAnsyForDirectConnection retryLoadAPModuleAnsyCount:" + this.loadRetryCount);
        loadApModule(ssid);
    }

    /**
     * Queries the light's state at the module IP with a 2500 ms timeout, off the main thread; the
     * MAC ID and firmware strings are only carried through to onModuleInfoLoaded.
     */
    private void loadModuleInfo(Module connectingModule, String ssid, String macId, String firmwareVer) {
        ApiRequest.call(Observable.create(emitter -> emitter.onNext(DeviceProtocol.queryDeviceState(connectingModule.getIp(), 2500)))).subscribe(module -> onModuleInfoLoaded(connectingModule, firmwareVer, ssid, macId, module));
    }

    /**
     * Handles the MAC ID read. On success its MAC ID and firmware version go into the state query.
     * On failure the same network-change check as discovery runs first, then a report and a dialog
     * whose retry button repeats only the MAC ID read, not discovery.
     */
    private void onWifiInfoLoaded(Module connectingModule, String ssid, String ip, Object resultObj) {
        Result2 result = (Result2) resultObj;
        WifiScanner wifiScanner = new WifiScanner(this.context);
        if (result.getCode() == 0) {
            loadModuleInfo(connectingModule, ssid, ((ATCommandService.ApiModuleInfo) result.getData()).macId, ((ATCommandService.ApiModuleInfo) result.getData()).firmwareVer);
            return;
        }
        if (!ApModeChecker.isDeviceApSsid(wifiScanner.getCurrentSsid())) {
            dismissLoading();
            showWifiChangeDialog(ssid, wifiScanner.getCurrentSsid());
            return;
        }

        new Thread(this::reportMacIdLoadError).start();
        dismissLoading();
        showThreeButtonDialog("", getString(R.string.setup_load_info_fail_SecurityID).replaceAll("[{]SSID[}]", ssid.replaceAll("\"", "")), getString(R.string.remote_ReTry), getString(R.string.str_cancel), getString(R.string.setup_how_to_solve), new ActivityBase.ThreeButtonCallback() {

            @Override
            public void onNeutralClick() {
                openHowToSolve();
            }

            @Override
            public void onPositiveClick() {
                showLoadingWithMessage(getString(R.string.txt_Loading));
                loadWifiModuleInfo(connectingModule, ip, ssid);
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    /**
     * Reads the MAC ID from the module at the given IP off the main thread, then passes the result
     * on with the module and SSID.
     */
    private void loadWifiModuleInfo(Module connectingModule, String ip, String ssid) {
        ApiRequest.call(Observable.create(e -> e.onNext(ATCommandService.getModuleMacId(ip)))).subscribe(result -> onWifiInfoLoaded(connectingModule, ssid, ip, result));

    }

    /**
     * Reads network details from a light over a Bluetooth link already connected by
     * onBleConnectResult. getOrCreateConnection returns the link for this Bluetooth device, and
     * success or failure each goes to its own handler.
     */
    public void connectWifiDevice(final BleWifiInfo bleWifiInfo) {
        this.showLoading();
        BleDeviceApi pixBleApi = DeviceConnectionManager.getOrCreateConnection(bleWifiInfo.getBleDevice());
        pixBleApi.getNetworkInfo(w -> onBleDeviceInfoLoaded(bleWifiInfo, w), e -> onBleInfoLoadError(bleWifiInfo, e));
    }

    /**
     * Builds the device from Bluetooth data alone, without a stored record, hence the null. The
     * SSID handed on is the Bluetooth device name.
     */
    private void onBleDeviceInfoLoaded(BleWifiInfo bleWifiInfo, WifiNetworkInfo wifiNetworkInfo) {
        this.dismissLoading();
        Log.i("loadDeviceInfoByBLE", "bleWifiInfo : " + bleWifiInfo.toString());
        BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(bleWifiInfo.getDeviceType(), null);
        baseDeviceInfo.setMacAddress(wifiNetworkInfo.getMAC());
        baseDeviceInfo.setLedVersionNum(bleWifiInfo.getVersionNumber());
        baseDeviceInfo.setModuleId(wifiNetworkInfo.getMID());
        // If the device reports no firmware string, one is built from the device type as two
        // uppercase hex digits, an underscore and the firmware suffix. Example: type 10 with
        // suffix 5 gives 0A_5.
        baseDeviceInfo.setFirmwareVersion(TextUtils.isEmpty(wifiNetworkInfo.getLver()) ? String.format("%02X", baseDeviceInfo.getDeviceType()) + "_" + bleWifiInfo.getFirmwareSuffix() : wifiNetworkInfo.getLver());
        String macId = wifiNetworkInfo.getMACID();
        this.startBleSetupRouter(baseDeviceInfo, bleWifiInfo.getDeviceName(), macId, bleWifiInfo);
    }

    /**
     * A failed network-info read offers a retry that repeats only the read, not the Bluetooth
     * connect.
     */
    private void onBleInfoLoadError(BleWifiInfo bleWifiInfo, Throwable throwable) {
        this.dismissLoading();
        String string = this.getString(R.string.setup_ble_fail_retry);
        String string2 = this.getString(R.string.remote_ReTry);
        String string3 = this.getString(R.string.str_cancel);
        this.showCustomConfirmDialog(this.getString(R.string.setup_ble_load_info_fail_title), string, string2, string3, aBoolean -> {
            if (aBoolean) {
                connectWifiDevice(bleWifiInfo);
            }
        });
    }

    /**
     * The normal refresh: shows the searching view for 3 seconds, then rescans and updates the
     * empty state.
     */
    private void scheduleRefresh() {
        this.refreshDeviceListDelayed(3000L);
    }

    private void initAfterPermission() {
        this.startDeviceDiscovery();
        this.initBleTips();
    }

    /**
     * Runs on its own thread so the wait and send stay off the main thread. Any exception is
     * ignored, and the request is released in finally in every case.
     */
    private void sendWakeUpPacket(BaseDeviceInfo baseDeviceInfo) {
        new Thread(() -> {
            LedCommandRequest ledCommandRequest = new LedCommandRequest(baseDeviceInfo.getIpAddress());
            try {
                ledCommandRequest.checkReady(5577, 2500);
                ledCommandRequest.sendAsync(ProtocolCodec.buildColorCommand(0.0f, 0.05f, 0.3f, 3));
                // Short pause after the asynchronous send before the finally block releases the
                // request.
                Thread.sleep(100L);
            } catch (Exception ignored) {
            } finally {
                ledCommandRequest.release();
            }
        }).start();
    }

    /**
     * Bluetooth retry dialog result: a confirm reconnects from the start, and cancel refreshes the
     * list instead.
     */
    private void onBleRetryConfirmed(BleWifiInfo bleWifiInfo, boolean boolVar) {
        if (boolVar) {
            connectBleWifi(bleWifiInfo);
        } else {
            scheduleRefresh();
        }
    }

    /**
     * Connection callback for a Bluetooth attempt; the shared counter tracks failures across
     * callbacks for one connect. Success goes on to the network-info read. The first failure
     * returns false and changes nothing else. The second disconnects, then joins the light's Wi-Fi
     * network if it has one or else offers a retry dialog, and returns true.
     */
    private Boolean onBleConnectResult(BleWifiInfo bleWifiInfo, AtomicInteger atomicInteger, Boolean boolVar) {
        if (boolVar) {
            dismissLoading();
            connectWifiDevice(bleWifiInfo);
            return true;
        }

        Log.i("ZGBleClient", "connected failure.");
        if (atomicInteger.incrementAndGet() >= 2) {
            DeviceConnectionManager.disconnect(bleWifiInfo.getBleDevice());
            dismissLoading();
            if (bleWifiInfo.hasWifiAp()) {
                Log.i("ZGBleClient", "connected wifi.");
                connectWifi(bleWifiInfo);
            } else {
                Log.i("ZGBleClient", "show dialog.");
                String string = getString(R.string.setup_ble_fail_retry);
                String string2 = getString(R.string.remote_ReTry);
                String string3 = getString(R.string.str_cancel);
                showCustomConfirmDialog(getString(R.string.str_connect_failed_title), string, string2, string3, v -> onBleRetryConfirmed(bleWifiInfo, v));
            }

            return true;
        }
        return false;
    }

    private void connectBleDevice(BleWifiInfo bleWifiInfo) {
        // A new counter for each connect, so the two-failure limit applies to each attempt and not
        // to the whole session.
        AtomicInteger failCount = new AtomicInteger(0);
        BleDeviceApi pixBleApi = DeviceConnectionManager.getOrCreateConnection(bleWifiInfo.getBleDevice());
        // The callback is set before connect() so no result comes in before a handler exists.
        pixBleApi.setConnectionCallback(boolVar -> onBleConnectResult(bleWifiInfo, failCount, boolVar));
        pixBleApi.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is paired with unregister in onStop, so event handlers run only between start and
        // stop.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(thread = ThreadMode.MAIN_THREAD)
    public void newDeviceSize(EventPoster.ResultEvent paramEvent) {
        Log.i("newDeviceSize", "" + paramEvent.getValue());
        int deviceSize = paramEvent.getValue();
        this.wifiList.clear();
        this.wifiList.addAll(this.deviceScanner.getBleWifiList());
        this.deviceAdapter.notifyDataSetChanged();
        if (deviceSize <= 0) {
            this.noScanLayout.setVisibility(View.VISIBLE);
            this.refreshLayout.setVisibility(View.GONE);
        } else {
            this.noScanLayout.setVisibility(View.GONE);
            this.refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Synchronized so stop calls from the click path and from onDestroy do not overlap on this
     * activity.
     */
    private synchronized void stopDeviceScan() {
        this.deviceScanner.stopAddScan();
    }

    private void startDeviceScan() {
        if (refreshCount < 4) {
            this.deviceScanner.startAddScan();
        }
    }

    /**
     * Joins the chosen light's Wi-Fi network, and if the phone is already on it goes straight to
     * module loading. From API 29 the shared modern connector is used, released in onDestroy;
     * older versions get a new WifiConnectUtils each time. The callback is cleared on success or
     * failure so a later attempt's results do not reach this one.
     */
    private void connectWifi(WifiInfo wifiInfo) {
        WifiScanner wifiScanner = new WifiScanner(this.context);

        String currentSsid = wifiScanner.getCurrentSsid();
        // The SSID match ignores case, so a light's network is seen as joined whatever its letter
        // case.
        if (currentSsid.equalsIgnoreCase(wifiInfo.getSsid())) {
            recordConnectionAndReload(wifiInfo.getSsid());
            return;
        }

        WifiConnector finalConnector = Build.VERSION.SDK_INT >= 29
                ? ModernWifiConnector.getInstance(this)
                : new WifiConnectUtils(this);
        finalConnector.setCallback(new WifiConnectUtils.WifiConnectCallback() {

            @Override
            public void onWifiConnectSuccessful(String ssid) {
                finalConnector.setCallback(null);
                AddDeviceActivity.this.connectRetryCount = 0;
                AddDeviceActivity.this.dismissLoading();
                AddDeviceActivity.this.recordConnectionAndReload(ssid);
            }

            @Override
            public void onWifiConnectFailed(String ssid) {
                finalConnector.setCallback(null);
                // The failed network is removed before any retry.
                finalConnector.removeNetwork(ssid);
                AddDeviceActivity.this.dismissLoading();
                // From API 23, or after one accepted retry, the user is sent to Wi-Fi settings.
                // Only a first failure below API 23 offers a retry here.
                if (Build.VERSION.SDK_INT >= 23 || AddDeviceActivity.this.connectRetryCount >= 1) {
                    AddDeviceActivity.this.showConnectFailedDialog("", ssid);
                } else {
                    AddDeviceActivity.this.showCustomConfirmDialog(AddDeviceActivity.this.getString(R.string.setup_add_connect_failed), AddDeviceActivity.this.getString(R.string.setup_add_connect_failed_content), AddDeviceActivity.this.getString(R.string.remote_ReTry), AddDeviceActivity.this.getString(R.string.str_cancel), v -> AddDeviceActivity.this.retryConnectWifi(wifiInfo, v));
                }
            }
        });
        // Open networks, with security type NONE, connect at once with an empty password; all
        // others ask for one first. The connection is made by BSSID.
        if (wifiInfo.getSecurityType().equalsIgnoreCase("NONE")) {
            showLoadingWithMessage(getString(R.string.setup_connecting) + wifiInfo.getSsid());
            finalConnector.connect(wifiInfo.getBssid(), "");
        } else {
            showPasswordDialog(wifiInfo.getSsid(), getString(R.string.setup_input_password), "", (String s) -> this.connectWifiWithPassword(wifiInfo, finalConnector, s));
        }

    }

    /**
     * Counts an accepted retry before reconnecting, so a second failure below API 23 goes to the
     * settings dialog.
     */
    private void retryConnectWifi(WifiInfo wifiInfo, boolean boolVar) {
        if (boolVar) {
            connectRetryCount = connectRetryCount + 1;
            connectWifi(wifiInfo);
        }
    }

    /**
     * Runs once the phone is on the light's network. It saves the SSID, the account details and
     * the current connection's modules into connectionError for error reports, then restarts
     * discovery with a fresh retry count.
     */
    private void recordConnectionAndReload(String ssid) {
        // Recreated if null, because the fields below are written straight into it.
        if (this.connectionError == null) {
            this.connectionError = new ConnectRemoteErrorBean();
        }

        this.connectionError.ssid = ssid;
        this.connectionError.account = AppSettings.getInstance().getUserPhone();
        this.connectionError.userId = AppSettings.getInstance().getUserId();
        this.connectionError.serverArea = AppSettings.getInstance().getServerArea();
        if (ConnectionManager.getCurrent() != null) {
            this.connectionError.deviceModules = ConnectionManager.getCurrent().getAllDeviceModules();
        }

        loadRetryCount = 0;
        loadApModule(ssid);
    }

    private void connectWifiWithPassword(WifiInfo wifiInfo, WifiConnector finalConnector, String curPassword) {
        this.showLoadingWithMessage(this.getString(R.string.setup_connecting) + wifiInfo.getSsid());
        finalConnector.connect(wifiInfo.getBssid(), curPassword);
    }

    /**
     * Bluetooth rows go through the Bluetooth connect, and plain Wi-Fi rows join the network
     * directly. position indexes wifiList, which backs the adapter.
     */
    private void onWifiItemClick(AdapterView<?> parent, View view, int position, long id) {
        WifiInfo selectedWifi = this.wifiList.get(position);
        if (selectedWifi instanceof BleWifiInfo) {
            connectBleWifi((BleWifiInfo) selectedWifi);
        } else {
            this.connectWifi(selectedWifi);
        }
    }

    /**
     * Shared confirm handler: only a positive answer opens Wi-Fi settings, with request 13 so the
     * return is handled in onActivityResult.
     */
    private void openWifiSettingsFromDialog(boolean boolVar) {
        if (boolVar) {
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            this.startActivityForResult(intent, 13);
        }
    }

    /**
     * Records a handled exception with a fixed code, then suggests joining the light's network by
     * hand; the {SSID_Prefix} placeholder in the text gets the network-name prefix.
     */
    private void showScanFailDialog(View view) {
        CrashReport.postCatchedException(new ScanWifiException(136575, "不能扫描设备"));
        this.showConfirmDialog("", this.getString(R.string.go_wifi_setting_note).replaceAll("[{]SSID_Prefix[}]", "LEDnet"), this::openWifiSettingsFromDialog);
    }

    /**
     * Shows or hides the Bluetooth tips now, then again on each Bluetooth state change through a
     * receiver that onDestroy unregisters. Tapping the tips opens the help dialog.
     */
    private void initBleTips() {
        LinearLayout tipsLayout = this.findViewById(R.id.ll_ble_tips);
        this.updateBleTipsVisibility();
        BluetoothStateBroadcastReceive.register(this, new BluetoothStateBroadcastReceive.StateListener() {

            @Override
            public void onBluetoothEnabled() {
                AddDeviceActivity.this.updateBleTipsVisibility();

            }

            @Override
            public void onBluetoothDisabled() {
                AddDeviceActivity.this.updateBleTipsVisibility();
            }
        });
        tipsLayout.setOnClickListener(v -> showBleTipsDialog(v));

    }

    /**
     * Opening the help also schedules a list refresh, so the list is rescanned once the user has
     * dealt with Bluetooth.
     */
    private void showBleTipsDialog(View view) {
        SetupHelpDialog dialog = new SetupHelpDialog();
        dialog.show(this.getSupportFragmentManager(), null);
        scheduleRefresh();
    }

    /**
     * A positive delay shows the searching view, replaces any pending refresh and runs
     * updateEmptyState after the delay; for example 3000 shows searching for 3 seconds. A delay of
     * 0 or less does the same work at once without posting.
     */
    private void refreshDeviceListDelayed(long delayMillis) {
        if (delayMillis > 0) {
            this.showSearchingView(true);
            if (this.delayedRefreshTask != null) {
                this.handler.removeCallbacks(this.delayedRefreshTask);
            }
            this.delayedRefreshTask = () -> updateEmptyState();

            this.handler.postDelayed(delayedRefreshTask, delayMillis);
        } else {
            this.showSearchingView(false);
            this.startDeviceScan();
            if (this.wifiList.size() <= 0) {
                this.noScanLayout.setVisibility(View.VISIBLE);
                this.refreshLayout.setVisibility(View.GONE);
            } else {
                this.noScanLayout.setVisibility(View.GONE);
                this.refreshLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * End of a delayed refresh: hides the searching view, starts a scan if allowed, and shows the
     * empty view only when wifiList has no rows.
     */
    private void updateEmptyState() {
        this.showSearchingView(false);
        this.startDeviceScan();
        if (this.wifiList.size() <= 0) {
            this.noScanLayout.setVisibility(View.VISIBLE);
            this.refreshLayout.setVisibility(View.GONE);
        } else {
            this.noScanLayout.setVisibility(View.GONE);
            this.refreshLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Showing hides both the list and the empty view; hiding leaves them for the caller to set.
     */
    private void showSearchingView(boolean show) {
        if (show) {
            this.searchingLayout.setVisibility(View.VISIBLE);
            this.refreshLayout.setVisibility(View.GONE);
            this.noScanLayout.setVisibility(View.GONE);
        } else {
            this.searchingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * The swipe spinner stops at once because the searching view shows progress during the 3
     * second refresh.
     */
    private void onRefreshList() {
        this.refreshLayout.setRefreshing(false);
        this.scheduleRefresh();
    }

    private void onRescanClick(View view) {
        scheduleRefresh();
    }

    /**
     * Links the views and their handlers; it must run before any refresh, because those paths set
     * the visibility of these views.
     */
    private void initViews() {

        this.searchingLayout = this.findViewById(R.id.ll_searching_device);
        this.searchProgressBar = this.findViewById(R.id.pb_search);
        this.searchTextView = this.findViewById(R.id.tv_search);
        this.noScanLayout = this.findViewById(R.id.ll_no_scan);
        // Hidden at first so the empty view does not show before the first scan result.
        this.noScanLayout.setVisibility(View.GONE);
        TextView helpLink = this.findViewById(R.id.a_setup_add_tvHelper);
        ListView deviceListView = this.findViewById(R.id.a_setup_add_listView);
        TextView openWifiSettingsButton = this.findViewById(R.id.btn_wifi_setting);
        TextView rescanButton = this.findViewById(R.id.re_scan);
        this.refreshLayout = this.findViewById(R.id.a_setup_add_SwipeRefreshLayout);

        this.deviceAdapter = new WifiListAdapter2(this, this.wifiList);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this::onWifiItemClick);
        openWifiSettingsButton.setOnClickListener(this::showScanFailDialog);
        helpLink.setOnClickListener(this::openFaqPage);
        this.refreshLayout.setOnRefreshListener(this::onRefreshList);
        rescanButton.setOnClickListener(this::onRescanClick);

    }

    /**
     * Retry handler for the VPN load-failure dialog; a confirm reloads only the device state, not
     * discovery.
     */
    private void retryModuleInfoLoad(welrerio.wifi.library.model.Module connectingModule, String ssid, String macId, String firmwareVer, boolean shouldRetry) {
        if (shouldRetry) {
            this.showLoadingWithMessage(this.getString(R.string.txt_Loading));
            this.loadModuleInfo(connectingModule, ssid, macId, firmwareVer);
        }

    }

    /**
     * The title names the network the phone is actually on, put in literally for {toSSID}, and the
     * expected light SSID goes into the message body.
     */
    private void showWifiChangeDialog(String ssid, String currentSsid) {

        String toSSIDString = getString(R.string.wifi_change_to);
        showConnectFailedDialog(toSSIDString.replace("{toSSID}", currentSsid), ssid);
    }

    private void openFeedback(View view) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the reset help page, adding the device type when a light's state has loaded.
     */
    private void openFaqPage(View view) {
        String url;
        if (this.deviceType != 0) {
            url = "http://faq.example:8089/wifi/faqReset?webType=Android&appFrom=PIXIE01&deviceType=" + deviceType;
        } else {
            url = "http://faq.example:8089/wifi/faqReset?webType=Android&appFrom=PIXIE01";
        }
        this.openUrl(url);
    }

    private void openHowToSolve() {
        Intent intent = new Intent(this, ActivityHowToSolveAdd.class);
        this.startActivity(intent);

    }

    /**
     * Scanning stops first, and any old link to the device is dropped before a new one is made.
     * The 500 ms delay gives the disconnect time before connectBleDevice.
     */
    private void connectBleWifi(BleWifiInfo bleWifiInfo) {
        this.stopDeviceScan();
        Log.i("ConnectBle", bleWifiInfo.getDeviceName());
        this.showLoadingWithMessage(this.getString(R.string.setup_connecting) + bleWifiInfo.getDeviceName());
        DeviceConnectionManager.disconnect(bleWifiInfo.getBleDevice());
        App.getHandler().postDelayed(() -> {
            this.connectBleDevice(bleWifiInfo);
        }, 500L);
    }

    /**
     * The SSID is optional: when null the message is shown without any substitution. The confirm
     * button opens Wi-Fi settings.
     */
    private void showConnectFailedDialog(String title, String ssid) {
        String content;
        String message = this.getString(R.string.setup_add_connect_failed_content2);
        if (ssid != null) {
            content = message.replaceAll("[{]SSID[}]", ssid.replaceAll("\"", ""));
        } else {
            content = message;
        }
        String toWifiString = this.getString(R.string.setup_add_connect_failed_ToWiFi);
        String cancelString = this.getString(R.string.str_cancel);
        this.showCustomConfirmDialog(title, content, toWifiString, cancelString, this::openWifiSettingsFromDialog);

    }

    /**
     * On a light's network the list refreshes at once, and module loading starts 2 seconds later
     * from a cancellable task. Otherwise a normal delayed refresh starts the scan.
     */
    private void startDeviceDiscovery() {
        WifiScanner wifiScanner = new WifiScanner(this.context);
        if (ApModeChecker.isConnectedToDeviceAp(wifiScanner)) {
            this.refreshDeviceListDelayed(0L);
            this.showLoadingWithMessage(getString(R.string.txt_Loading));
            this.deviceInfoTask = () -> restartApModuleLoad(wifiScanner);

            this.handler.postDelayed(this.deviceInfoTask, 2000L);
        } else {
            scheduleRefresh();
        }
    }

    /**
     * Reports a failed device-state load with its own scene tag and the connectionError context.
     */
    private void reportDeviceInfoLoadError() {
        CrashReport.setUserSceneTag(this.activity, 103791);
        ErrorReporter.report(this.activity, this.localOnlyMode, "加载设备信息错误", this.connectionError);
    }

    /**
     * Scanning stops before leaving. Devices that need a wake-up get it on a background thread,
     * and the setup screen opens without waiting for it.
     */
    private void startSetupRouterActivity(BaseDeviceInfo baseDeviceInfo, String ssid, String macId, String firmwareVer) {
        stopDeviceScan();
        if (baseDeviceInfo.isWakeUpRequired()) {
            sendWakeUpPacket(baseDeviceInfo);
        }

        Intent intent = new Intent(activity, ActivitySetupConnectRouter.class);
        intent.putExtra("BaseDeviceInfo", baseDeviceInfo);
        intent.putExtra("FromSSID", ssid);
        intent.putExtra("MAC_ID", macId);
        intent.putExtra("FirmwareVer", firmwareVer);
        intent.putExtra("ConnectionError", this.connectionError);
        startActivity(intent);

    }

    /**
     * Starts the Bluetooth router setup for a result with request 111; onActivityResult handles
     * any code other than 13 with a list refresh.
     */
    private void startBleSetupRouter(BaseDeviceInfo baseDeviceInfo, String ssid, String macId, BleWifiInfo bleWifiInfo) {
        Intent intent = new Intent(this, ActivitySettingConnectRouterForBle.class);
        intent.putExtra("configDevice", bleWifiInfo);
        intent.putExtra("BaseDeviceInfo", baseDeviceInfo);
        intent.putExtra("FromSSID", ssid);
        intent.putExtra("MAC_ID", macId);
        intent.putExtra("ConnectionError", this.connectionError);
        startActivityForResult(intent, 0x6f); // 111
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.menu_refresh, paramMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        switch (paramMenuItem.getItemId()) {

            case R.id.menu_refresh_item:

                this.scheduleRefresh();
                break;
            default:
                long itemId = paramMenuItem.getItemId();
                if (itemId == android.R.id.home) {
                    finish();
                    return true;
                }
                return super.onOptionsItemSelected(paramMenuItem);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.stopDeviceScan();
        if (this.deviceInfoTask != null) {
            this.handler.removeCallbacks(this.deviceInfoTask);
        }

        if (this.delayedRefreshTask != null) {
            this.handler.removeCallbacks(this.delayedRefreshTask);
        }

        BluetoothStateBroadcastReceive.unregister(this);
        if (Build.VERSION.SDK_INT >= 29) {
            ModernWifiConnector.getInstance(this).release();
        }

    }

    /**
     * The Bluetooth tips replace the spacer view while Bluetooth is not ready, and the spacer
     * comes back once it is.
     */
    void updateBleTipsVisibility() {
        LinearLayout bletipsLayout = this.findViewById(R.id.ll_ble_tips);
        View emptyView = this.findViewById(R.id.view_empty);
        if (!this.deviceScanner.isBluetoothReady()) {

            bletipsLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {

            bletipsLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.updateBleTipsVisibility();
    }

}
