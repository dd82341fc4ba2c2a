package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.SetupBLEConnectToWiFiManager;
import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.ServerEndpoints;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleDeviceApi;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionManager;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;
import com.welrerio.wifi.bug.ErrorReporter;
import com.welrerio.wifi.database.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Puts a device reached over BLE on the home Wi-Fi. The routers the device itself sees are listed;
 * after one is picked (with its password unless it is open), the cloud address and a fresh token
 * go to the device (skipped in local-only mode), then the router, and SetupBLEConnectToWiFiManager
 * follows the device onto the router and the cloud. Success stores the device and returns
 * RESULT_OK with the device as "BaseDeviceInfo". Started for result by AddDeviceActivity and
 * BleDeviceManager with the extras configDevice, BaseDeviceInfo, FromSSID, MAC_ID and
 * ConnectionError.
 */
public class ActivitySettingConnectRouterForBle extends ActivityBase {

    /**
     * The app flag sent with the cloud settings; the access-point setup sends the same 1 after
     * its key and token.
     */
    private static final int APP_FLAG = 1;

    private BleWifiInfo bleWifiInfo;
    private BaseDeviceInfo deviceInfo;
    private String fromSsid;
    private String macId;
    private ConnectRemoteErrorBean connectionError;
    /**
     * Read from "SAVE_LocalOnly_MODE"; when set, the device gets no cloud settings and is not
     * bound to an account.
     */
    private boolean localOnly;
    private BleDeviceApi deviceApi;
    private SetupBLEConnectToWiFiManager setupManager;

    private final ArrayList<BLERouterWifiInfo> routers = new ArrayList<>();
    private final ArrayList<String> routerNames = new ArrayList<>();
    private ArrayAdapter<String> routerAdapter;

    private TextView contentText;
    private ProgressBar progressBar;
    private ListView routerList;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_connect_router_for_ble);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionBar_title_Setup);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        Intent intent = getIntent();
        bleWifiInfo = intent.getParcelableExtra("configDevice");
        deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        fromSsid = intent.getStringExtra("FromSSID");
        macId = intent.getStringExtra("MAC_ID");
        connectionError = (ConnectRemoteErrorBean) intent.getSerializableExtra("ConnectionError");
        localOnly = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
        // The caller has opened the BLE connection; this finds it again.
        deviceApi = DeviceConnectionManager.getOrCreateConnection(bleWifiInfo.getBleDevice());

        contentText = findViewById(R.id.a_ble_router_tvContent);
        progressBar = findViewById(R.id.a_ble_router_progress);
        retryButton = findViewById(R.id.a_ble_router_btnRetry);
        routerList = findViewById(R.id.a_ble_router_listView);
        routerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, routerNames);
        routerList.setAdapter(routerAdapter);
        routerList.setOnItemClickListener((parent, view, position, id) -> selectRouter(routers.get(position)));
        retryButton.setOnClickListener(v -> loadRouters());

        loadRouters();
    }

    @Override
    protected void onDestroy() {
        if (setupManager != null) {
            setupManager.stopTimer();
        }
        super.onDestroy();
    }

    /**
     * Asks the device for the routers it sees and shows them for picking.
     */
    private void loadRouters() {
        contentText.setText(R.string.ble_router_choose);
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        routerList.setVisibility(View.VISIBLE);
        showLoadingWithMessage(getString(R.string.txt_Loading));
        deviceApi.getWifiList(list -> runOnUiThread(() -> showRouters(list)),
                e -> runOnUiThread(() -> onFailed(getString(R.string.java_SettingFailed_try_again))));
    }

    /**
     * Nameless networks and the access points of other devices are left out.
     */
    private void showRouters(List<BLERouterWifiInfo> list) {
        dismissLoading();
        routers.clear();
        routerNames.clear();
        for (BLERouterWifiInfo info : list) {
            if (!TextUtils.isEmpty(info.getS()) && !ApModeChecker.isDeviceApSsid(info.getS())) {
                routers.add(info);
                routerNames.add(info.getS());
            }
        }
        routerAdapter.notifyDataSetChanged();
    }

    /**
     * An open network (auth mode 0) needs no password; for any other the saved one is offered.
     */
    private void selectRouter(BLERouterWifiInfo router) {
        if (router.getA() == 0) {
            configure(router, "");
        } else {
            askPassword(router, AppSettings.getInstance().getPassword(router.getS(), ""));
        }
    }

    private void askPassword(BLERouterWifiInfo router, String currentPassword) {
        showPasswordDialog(router.getS(), getString(R.string.setup_input_password), currentPassword, password -> {
            if (TextUtils.isEmpty(password)) {
                showToastText(getString(R.string.setup_input_password));
            } else {
                configure(router, password);
            }
        });
    }

    private void configure(BLERouterWifiInfo router, String password) {
        connectionError.ssid = router.getS();
        routerList.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        contentText.setText(R.string.ble_router_sending);
        if (localOnly) {
            sendRouter(router, password);
        } else {
            // The device reaches the cloud with this token; the address is "TCP,port,host".
            String token = UUID.randomUUID().toString().replace("-", "");
            deviceApi.configureCloud(ServerEndpoints.ra8816Address, token, APP_FLAG,
                    result -> runOnUiThread(() -> sendRouter(router, password)),
                    e -> runOnUiThread(() -> onFailed(getString(R.string.java_SettingFailed_try_again))));
        }
    }

    /**
     * Once the device has ended its join (whatever state it reports), the checks decide how far it
     * got.
     */
    private void sendRouter(BLERouterWifiInfo router, String password) {
        deviceApi.configureWifi(router.getS(), password, router.getA(),
                state -> runOnUiThread(() -> startChecks(router, password)),
                e -> runOnUiThread(() -> onFailed(getString(R.string.java_SettingFailed_try_again))));
    }

    /**
     * As in the access-point setup, the module's MAC id is the key it is bound to the account
     * with.
     */
    private void startChecks(BLERouterWifiInfo router, String password) {
        contentText.setText(R.string.setup_router_check_text1);
        setupManager = new SetupBLEConnectToWiFiManager(bleWifiInfo, router, fromSsid, deviceInfo, password, macId, localOnly);
        setupManager.setListener(new SetupBLEConnectToWiFiManager.StatusListener() {
            @Override
            public void onProgress(SetupBLEConnectToWiFiManager manager, float progress) {
                progressBar.setProgress(Math.round(progress * 100.0f));
            }

            @Override
            public void onFinished(SetupBLEConnectToWiFiManager manager, SetupBLEConnectToWiFiManager.FinishedType finishedType) {
                onChecksFinished(manager, finishedType, router, password);
            }
        });
        setupManager.start();
    }

    private void onChecksFinished(SetupBLEConnectToWiFiManager manager, SetupBLEConnectToWiFiManager.FinishedType finishedType,
                                  BLERouterWifiInfo router, String password) {
        switch (finishedType) {
            case FinishedType_Success:
                deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                deviceInfo.setIpAddress(manager.getDeviceIp());
                break;
            case FinishedType_Success_RemoteOnly:
                deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound);
                break;
            case FinishedType_Success_LocalOnly:
                deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
                deviceInfo.setConnectionStatusLocal(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                deviceInfo.setIpAddress(manager.getDeviceIp());
                break;
            case FinishedType_NetworkToRouterFailed:
                onFailed(getString(R.string.ble_router_failed_router).replace("{ToSSID}", router.getS()));
                return;
            default:
                onFailed(getString(R.string.ble_router_failed_discover).replace("{ToSSID}", router.getS()));
                return;
        }
        DeviceManager.saveDevice(deviceInfo, this, true);
        AppSettings.getInstance().saveWifiPassword(router.getS(), password);
        AppSettings.getInstance().setLastSsid(router.getS());
        showToastResource(R.string.connect_successful);
        Intent data = new Intent();
        data.putExtra("BaseDeviceInfo", deviceInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Shows why the step failed and offers to start again from the router list. The failure is
     * reported with what ConnectionError has collected, off the main thread.
     */
    private void onFailed(String message) {
        new Thread(() -> ErrorReporter.report(this, localOnly, message, connectionError)).start();
        dismissLoading();
        progressBar.setVisibility(View.GONE);
        routerList.setVisibility(View.GONE);
        contentText.setText(message);
        retryButton.setVisibility(View.VISIBLE);
    }
}
