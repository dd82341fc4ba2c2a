/*
 * Runs the setup step that waits for a device to join the home router and reports the result.
 * onCreate reads the device, SSIDs, router password and error bean from the launching intent, and
 * startSetupProcess hands them to a new SetupConnectToWiFiManager. The manager's StatusListener
 * callbacks change which views are shown and record the local and remote connection status and IP
 * on deviceInfo. Success paths end in gotoSetupResult, which saves the device and opens the result
 * screen. A local-only finish outside local-only mode first goes through queryRemoteConnection,
 * which asks the device over TCP before finishing.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import common.util.text.PasswordValidator;

import com.PIX01.blev2.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.SetupConnectToWiFiManager;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;
import com.welrerio.wifi.bug.ErrorReporter;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.observer.ActivityLauncher;

import io.reactivex.Observable;

import welrerio.wifi.library.net.TcpClient;
import welrerio.wifi.library.command.ATCommandService;
import welrerio.wifi.library.net.WifiScanner;

import welrerio.wifi.library.net.ModernWifiConnector;

public class ActivitySetupRouterCheck extends ActivityBase {

    private TextView contentText;
    private TextView content3Text;
    private TextView content4Text;
    private TextView hideText;
    private TextView helperText;
    private ProgressBar progressBar;
    private Button tryAgainButton; //重新尝试
    private Button resetButton; //恢复出厂设置
    private Button wifiSettingButton; //启动WiFi设置按钮

    /**
     * These are filled from the launching intent in onCreate and read by the listener callbacks;
     * deviceInfo gets its status and IP set here before it is passed on to the result or reset
     * screen.
     */
    private BaseDeviceInfo deviceInfo;
    private String fromSsid;
    private WifiInfo wifiInfo;
    private String macId;
    private String firmwareVer;
    private String routerPassword;
    private int routerAuthMode;
    /**
     * The error bean is passed to every ErrorReporter call, and onRemoteQuerySuccess stores the
     * device's raw answer in it.
     */
    private ConnectRemoteErrorBean connectionError;
    private SetupConnectToWiFiManager setupManager;
    /**
     * Read from the "SAVE_LocalOnly_MODE" setting, default false. It decides whether a local-only
     * finish is final or triggers the remote query, and it is also passed to the manager and the
     * reporter.
     */
    boolean localOnlyMode;

    ActivitySetupRouterCheck activity = this;
    /**
     * Set by the Try again button; after that, a device-discovery failure hides Try again instead
     * of showing it again.
     */
    private boolean tryAgainPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_router_check);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionBar_title_Setup);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // These extra keys must match the ones the launching screen writes. deviceInfo and
        // wifiInfo are used at once by startSetupProcess and the listener.
        this.deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        this.fromSsid = intent.getStringExtra("FromSSID");
        this.wifiInfo = (WifiInfo) intent.getParcelableExtra("wifiInfo");
        this.macId = intent.getStringExtra("MAC_ID");
        this.firmwareVer = intent.getStringExtra("FirmwareVer");
        this.routerPassword = intent.getStringExtra("ToRouterPassword");
        this.routerAuthMode = intent.getIntExtra("ToRouterAuthModeType", 0);
        this.connectionError = (ConnectRemoteErrorBean) intent.getSerializableExtra("ConnectionError");
        this.localOnlyMode = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
        // initViews must run first, because startSetupProcess sets the visibility of the view
        // fields it fills.
        initViews();
        startSetupProcess();
    }

    /**
     * Reports the case where the device answered on the local network but not remotely, with the
     * connection error bean; onConnectSuccess runs it on a background thread.
     */
    private void reportLocalOnlineRemoteOffline() {
        CrashReport.setUserSceneTag(activity, 103793);
        ErrorReporter.report(activity, localOnlyMode, "本地在线-远程不在线", connectionError);
    }

    /**
     * Sends the device at deviceIp its module id and remote parameter so it turns on its remote
     * feature and restarts. It blocks, so it is only called through uploadDeviceInBackground.
     */
    private void uploadDeviceInfo(String deviceIp) {
        ATCommandService.enableRemoteAndRestart(deviceIp, deviceInfo.getModuleId(), deviceInfo.getModuleInfo().getRemoteParam());
    }

    /**
     * Ends a local-only finish when the app is not in local-only mode. It marks the device local
     * connected and remote not found, stores the IP, starts the report thread, then saves and
     * leaves through gotoSetupResult.
     */
    private void onConnectSuccess(String deviceIp) {
        setViewsVisibility(View.GONE, tryAgainButton, content3Text, content4Text, helperText, hideText);

        deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
        deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
        deviceInfo.setIpAddress(deviceIp);

        contentText.setText(getString(R.string.connect_successful));
        new Thread(()->{reportLocalOnlineRemoteOffline();}).start();
        gotoSetupResult();
    }
    private void uploadDeviceInBackground(String deviceIp){
        new Thread(()->{uploadDeviceInfo(deviceIp);}).start();
    }


    private void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Puts the screen back into its in-progress state and restarts setup. It can run again from
     * Try again or after Wi-Fi settings, and each run builds a new manager from the current
     * fields.
     */
    private void startSetupProcess() {
        DeviceInfo oldDeviceInfo = DeviceManager.findDeviceInfo(deviceInfo.getMacAddress(), this.context);
        // A device saved before under the same MAC keeps its stored data when it is added again.
        if (oldDeviceInfo != null) {
            deviceInfo.setStoredData(oldDeviceInfo.getStoredData());
        }
        progressBar.setVisibility(View.VISIBLE);
        tryAgainButton.setVisibility(View.GONE);
        wifiSettingButton.setVisibility(View.GONE);
        content3Text.setVisibility(View.GONE);
        content4Text.setVisibility(View.GONE);
        hideText.setVisibility(View.GONE);
        helperText.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        contentText.setText(getString(R.string.setup_router_check_text1));
        this.setupManager = new SetupConnectToWiFiManager(wifiInfo, fromSsid, deviceInfo, routerPassword, macId, firmwareVer, localOnlyMode);
        setupManager.setListener(new SetupConnectToWiFiManager.StatusListener() {

            // Reports the case where adding failed both remotely and locally; it runs on a
            // background thread on discovery failure.
            private void reportAddFailure() {
                CrashReport.setUserSceneTag(activity, 103792);
                ErrorReporter.report(activity, localOnlyMode, "添加远程及本地失败", connectionError);
            }

            @Override
            public void onFinished(SetupConnectToWiFiManager sender, SetupConnectToWiFiManager.FinishedType result) {
                setViewsVisibility(View.GONE, progressBar, content4Text, hideText, wifiSettingButton);
                setViewsVisibility(View.VISIBLE, tryAgainButton, content3Text, helperText, resetButton);
                switch (result) {
                    case FinishedType_Success:
                        setViewsVisibility(View.GONE, tryAgainButton, content3Text, content4Text, helperText, hideText, resetButton);
                        deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                        deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                        deviceInfo.setIpAddress(sender.getDeviceIp());
                        break;
                    case FinishedType_Success_LocalOnly:
                        // In local-only mode this finish is final. Otherwise the device is asked
                        // about its remote state first.
                        if (localOnlyMode) {
                            //仅本地模式添加是不会有远程上线的
                            setViewsVisibility(View.GONE, tryAgainButton, content3Text, content4Text, helperText, hideText);
                            deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
                            deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                            deviceInfo.setIpAddress(sender.getDeviceIp());
                        } else {
                            // Returns before the shared finish, because queryRemoteConnection ends
                            // in onConnectSuccess, which calls gotoSetupResult itself.
                            queryRemoteConnection(sender.getDeviceIp());
                            return;
                        }
                        break;
                    case FinishedType_Success_RemoteOnly:
                        setViewsVisibility(View.GONE, tryAgainButton, content3Text, content4Text, helperText, hideText, resetButton);
                        deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                        deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound);
                        break;
                    case FinishedType_NetworkToRouterFailed:
                        // Only the Wi-Fi settings button stays visible. Coming back from settings
                        // on the target network restarts setup through onActivityResult.
                        setViewsVisibility(View.GONE, progressBar, content4Text, hideText, tryAgainButton, resetButton, content3Text, helperText);
                        setViewsVisibility(View.VISIBLE, wifiSettingButton);
                        String message2 = getString(R.string.setup_router_check_text3_New);
                        // {ToSSID} in the message is replaced by wifiInfo.getSsid() and shown
                        // highlighted in #3ba1ee.
                        contentText.setText(PasswordValidator.highlight("{ToSSID}", wifiInfo.getSsid(), message2, Color.parseColor("#3ba1ee"), 25));
                        return;
                    case FinishedType_DiscorveDeviceFailed:
                        hideText.setVisibility(View.VISIBLE);
                        // The first discovery failure offers Try again; once it has been pressed,
                        // later failures hide it.
                        if (tryAgainPressed) {
                            setViewsVisibility(View.GONE, tryAgainButton);
                        }
                        String message4 = getString(R.string.setup_router_check_text4);
                        String message5 = getString(R.string.setup_router_check_text5);
                        // The main text gets the target SSID and the router password filled in.
                        // The detail text gets the MAC and stays hidden until the hideText toggle
                        // shows it.
                        message4 = message4.replace("{ToSSID}", wifiInfo.getSsid()).replace("{PWD}", routerPassword);
                        message5 = message5.replace("{MAC}", deviceInfo.getMacAddress());
                        contentText.setText(message4);
                        content4Text.setText(message5);
                        new Thread(()->{reportAddFailure();}).start();
                        return;
                    case FinishedType_NetworkNotChange:
                        // Keeps the default failure layout and only swaps the main text.
                        contentText.setText(getString(R.string.setup_router_check_text2));
                        return;
                    default:
                        return;
                }
                contentText.setText(getString(R.string.connect_successful));
                gotoSetupResult();
            }

            @Override
            public void onProgress(SetupConnectToWiFiManager sender, float progress) {
                // The bar takes a whole number, so the fraction is scaled and rounded; a progress
                // of 0.456 sets 46.
                progressBar.setProgress(Math.round(progress * 100.0f));
            }

            @Override
            public void onReady() {
                // On API 29 and above, the network held by ModernWifiConnector is released once
                // the manager reports it is ready.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ModernWifiConnector.getInstance(activity).releaseNetwork();
                }
            }

            @Override
            public void onAddress(SetupConnectToWiFiManager manager, String address) {

                // Acts only for AK modules whose remote feature is off. For any other module, or
                // an AK module with remote already on, the callback does nothing.
                if (!activity.deviceInfo.isAkModule()) {
                    return;
                }
                if (activity.deviceInfo.isRemoteEnabled()) {
                    return;
                }
                AppLog.log("========已经发现本地设备（AK模块）, 再打开远程功能并重启.");
                uploadDeviceInBackground(address);
            }
        });
        setupManager.start();
    }

    // Asks the device over TCP for its remote status before finishing a local-only setup
    private void queryRemoteConnection(final String deviceIp) {
        // The TCP exchange runs inside an Observable. The finally block closes the client even if
        // connect or send throws. A thrown error goes to onRemoteQueryError, which still finishes
        // as a local success.
        if(deviceInfo.getModuleInfo().isQuerySupported()){
            ApiRequest.call(Observable.create(e -> {
                TcpClient tcpClient = new TcpClient(deviceIp);
                byte[] b;
                try {
                    tcpClient.connect(5577);
                    b = tcpClient.sendAndReceive(ProtocolCodec.getDeviceLogCommand());
                } finally {
                    tcpClient.close();
                }
                // The reply bytes are turned into text with the platform default charset.
                e.onNext(new String(b));
            })).subscribe(m -> onRemoteQuerySuccess(deviceIp, m), e -> onRemoteQueryError(deviceIp, e));

        }else{
            onConnectSuccess(deviceIp);
        }



    }


    /**
     * The device and the password keyed by wifiInfo.getSsid() are saved before the result screen opens.
     * finish() removes this screen, so Back cannot return to it.
     */
    private void gotoSetupResult() {
        DeviceManager.saveDevice(this.deviceInfo, this, true);
        AppSettings.getInstance().saveWifiPassword(this.wifiInfo.getSsid(), this.routerPassword);
        AppSettings.getInstance().setLastSsid(this.wifiInfo.getSsid());
        Intent intent = new Intent();
        intent.putExtra("BaseDeviceInfo", this.deviceInfo);
        intent.putExtra("FromSSID", this.fromSsid);
        // Digital_Light_0xd1 devices go to their own result screen and all other devices go to
        // ActivitySetupRouterOK. Both get the same two extras.
        if (this.deviceInfo instanceof Digital_Light_0xd1) {
            intent.setClass(this.context, ActivitySetupRouterOKForDigitalLights.class);
        } else {
            intent.setClass(this.context, ActivitySetupRouterOK.class);
        }
        startActivity(intent);
        finish();
    }

    private void initViews() {
        this.progressBar = findViewById(R.id.a_setup_router_check_progressBar);
        this.contentText = findViewById(R.id.a_setup_router_check_tvContent2);
        this.content3Text = findViewById(R.id.a_setup_router_check_tvContent3);
        this.content4Text = findViewById(R.id.a_setup_router_check_tvContent4);
        this.hideText = findViewById(R.id.a_setup_router_check_tvHide);
        this.helperText = findViewById(R.id.a_setup_router_check_tvHelper);
        this.tryAgainButton = findViewById(R.id.a_setup_router_check_btnTryAgain);
        this.wifiSettingButton = findViewById(R.id.a_setup_router_check_btnWiFiSetting);
        this.resetButton = findViewById(R.id.a_setup_router_check_btnReset);

        helperText.setOnClickListener(this::onFaqClick);
        this.tryAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is set before the restart, so a discovery failure in the new run hides
                // Try again.
                tryAgainPressed = true;
                startSetupProcess();
            }
        });

        this.hideText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the detail text and swaps the toggle's label between hide and more.
                if (content4Text.getVisibility() == View.GONE) {
                    content4Text.setVisibility(View.VISIBLE);
                    hideText.setText(getString(R.string.text_hide));
                } else {
                    content4Text.setVisibility(View.GONE);
                    hideText.setText(getString(R.string.text_more));
                }
            }
        });

        this.wifiSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent ;
                // API 29 and above opens the Wi-Fi panel, older versions open full Wi-Fi settings.
                // Request code 13 is the one onActivityResult checks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent = new Intent(Settings.Panel.ACTION_WIFI);
                } else {
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                }
                startActivityForResult(intent, 13);
            }
        });
        this.resetButton.setOnClickListener(this::onResetClick);
    }

    private void onRemoteQuerySuccess(String deviceIp, Object m) {
        String result = (String) m;
        Log.e("size", "result = " + result);
        // The answer is stored before onConnectSuccess starts the report thread, so that report
        // carries the module's response.
        this.connectionError.moduleResponse = result;
        onConnectSuccess(deviceIp);
    }


    /**
     * A failed query is not shown to the user; the device is still recorded as locally connected
     * and setup finishes.
     */
    private void onRemoteQueryError(String deviceIp, Throwable e) {
        onConnectSuccess(deviceIp);
    }

    private void onFaqClick(View v) {
        // Opens the help page with the device type appended as the deviceType parameter.
        openUrl("http://faq.example:8089/wifi/faqReset?webType=Android&appFrom=PIXIE01&deviceType=" + deviceInfo.getDeviceType());
    }

    /**
     * Passes the current device to DeviceResetActivity and closes this screen.
     */
    private void onResetClick(View v) {
        Intent intent = new Intent(this, DeviceResetActivity.class);
        intent.putExtra("BaseDeviceInfo", this.deviceInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setup restarts only when the phone is on Wi-Fi whose name equals wifiInfo.getSsid(), ignoring
        // case. The result code is ignored, and any other outcome leaves the screen as it is.
        if (requestCode == 13) {
            WifiScanner _WifiHelper = new WifiScanner(this.context);
            if (_WifiHelper.isWifiConnected()) {
                String SSID = _WifiHelper.getCurrentSsid();
                if (SSID != null && !SSID.isEmpty()) {
                    if (SSID.equalsIgnoreCase(this.wifiInfo.getSsid())) {
                        startSetupProcess();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar gets no menu items.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every other key and action is consumed and ignored. Only a Back press asks for
        // confirmation before leaving.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        showConfirmDialog("", getString(R.string.setup_connect_cancel), new BooleanCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    Intent intent = ActivityLauncher.createIntent(ActivitySetupRouterCheck.this, "PIX01");
                    intent.setAction("ACTION_WIFI_CHANGE");
                    startActivity(intent);
                    // Detaches this screen from the manager before it closes.
                    setupManager.setListener(null);
                    finish();
                }
            }
        });
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // This toolbar item closes the screen directly, without the confirmation that Back shows.
        if (menuItem.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
