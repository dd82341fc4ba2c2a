/*
 * Device-setup screen that lists nearby Wi-Fi networks so the user can choose the router the
 * device should join. Each scan refills two lists that the adapter shares: known networks (the
 * current SSID, or one with a saved password) and the rest. Networks named with any of three setup
 * prefixes are left out. Choosing a network requires the phone to still be on a prefixed network;
 * it may then warn about 5 GHz, auth mode or spaces, ask for a password and send a join-router AT
 * command. On success the choice is saved and the router-check screen opens; on failure the user
 * can retry, or an error report is sent.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.PIX01.blev2.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.adapter.WifiListAdapter;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;
import com.welrerio.wifi.bug.ErrorReporter;

import welrerio.wifi.library.net.WifiResultFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import welrerio.wifi.library.result.Result2;
import welrerio.wifi.library.command.ATCommandService;
import welrerio.wifi.library.net.WifiScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActivitySetupConnectRouter extends ActivityBase {

    private WifiListAdapter wifiAdapter;
    /**
     * Preferred group. It is cleared and refilled in place because the adapter holds these same
     * list objects.
     */
    private ArrayList<WifiInfo> wifiList = new ArrayList<>();
    /**
     * The "other networks" group, shared with the adapter in the same way.
     */
    private ArrayList<WifiInfo> otherWifiList = new ArrayList<>();
    /**
     * SSID of the network the phone is on when setup starts. It is sent as deviceSSID in the join
     * command and forwarded to the next screen.
     */
    private String fromSsid;
    private String macId;
    private String firmwareVer;
    /**
     * Error details passed in by the previous screen. connectRouter writes to it without a null
     * check, so the starting intent has to supply it.
     */
    private ConnectRemoteErrorBean connectError;
    /**
     * Read once at creation. When true, the join command carries an empty secret key.
     */
    boolean localOnly;
    private BaseDeviceInfo deviceInfo;

    private SwipeRefreshLayout refreshLayout;
    private int pendingCount = 0;

    /**
     * True only when the phone's current SSID starts with one of the three prefixes that
     * reloadWifiList hides from the list.
     */
    private boolean isRouterSsidValid() {
        String connectedSsid = new WifiScanner(this).getCurrentSsid();
        return connectedSsid.startsWith("LEDnet") ||
                connectedSsid.startsWith("Armacost") ||
                connectedSsid.startsWith("FluxNet");
    }

    private void updateWifiLists(ArrayList<WifiInfo> wifiInfoList) {
        this.wifiList.clear();
        this.otherWifiList.clear();
        ArrayList<WifiInfo> connectNetworkList = new ArrayList<>();
        ArrayList<WifiInfo> notRecentlyConnectedNetworks = new ArrayList<>();
        AppSettings appSettings = AppSettings.getInstance();
        String currSsidName = appSettings.getCurrentSSID();
        for (int i = 0; i < wifiInfoList.size(); i++) {
            WifiInfo wifiInfo = wifiInfoList.get(i);
            // A network is known if it is the current SSID or has a non-empty saved password. For
            // example, a network with a saved password "abc" goes to the preferred group even when
            // the phone is not on it.
            if (wifiInfo.getSsid().equals(currSsidName) ||
                    !appSettings.getPassword(wifiInfo.getSsid(), "").equals("")) {
                connectNetworkList.add(wifiInfo);
            } else {
                notRecentlyConnectedNetworks.add(wifiInfo);
            }
        }
        // The preferred group header is shown only when at least one known network exists.
        if (connectNetworkList.size() != 0) {
            this.wifiAdapter.setPreferredVisible(true);
            this.wifiList.addAll(connectNetworkList);
        } else {
            this.wifiAdapter.setPreferredVisible(false);
        }
        this.otherWifiList.addAll(notRecentlyConnectedNetworks);
    }

    private void reloadWifiList() {
        WifiScanner wifiScanner = new WifiScanner(this.context);
        wifiScanner.startScan();
        WifiResultFilter resultFilter = new WifiResultFilter();
        List<WifiInfo> results = WifiInfo.fromScanResults(wifiScanner.getScanResults());
        ArrayList<WifiInfo> wifiInfoList = new ArrayList<>(results.size());
        for (WifiInfo wifiInfo : results) {
            if (!wifiInfo.getSsid().startsWith("LEDnet") &&
                    !wifiInfo.getSsid().startsWith("FluxNet") &&
                    !wifiInfo.getSsid().startsWith("Armacost")) {
                // Each network that passes the prefix check is handed to the filter, which decides
                // what goes into wifiInfoList.
                resultFilter.filter(wifiInfo, wifiInfoList);
            }
        }
        updateWifiLists(wifiInfoList);
        this.wifiAdapter.notifyDataSetChanged();
    }

    private void initWifiList() {
        ExpandableListView listView = findViewById(R.id.a_setup_connect_listView);
        this.refreshLayout = findViewById(R.id.a_setup_connect_router_SwipeRefreshLayout);
        this.refreshLayout.setColorSchemeResources(R.color.colorAccent);
        this.wifiAdapter = new WifiListAdapter(this, this.wifiList, this.otherWifiList);
        listView.setAdapter(this.wifiAdapter);
        // Both groups are expanded, and the group-click listener below consumes clicks so they
        // cannot be collapsed.
        for (int i = 0; i < 2; i++) {
            listView.expandGroup(i);
        }
        listView.setOnGroupClickListener((parent1, v, groupPosition, id) -> true);
        listView.setOnChildClickListener(this::onWifiItemClick);
        this.refreshLayout.setOnRefreshListener(this::onRefreshRequested);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_connect_router);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionBar_title_Setup);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // These extras are forwarded by openRouterCheck along with the chosen network and
        // password.
        this.deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        this.fromSsid = intent.getStringExtra("FromSSID");
        this.macId = intent.getStringExtra("MAC_ID");
        this.firmwareVer = intent.getStringExtra("FirmwareVer");
        this.connectError = (ConnectRemoteErrorBean) intent.getSerializableExtra("ConnectionError");
        this.localOnly = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);

        initWifiList();
        reloadWifiList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_refresh_item) {
            reloadWifiList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onRefreshRequested() {
        // The spinner is hidden right away because reloadWifiList runs directly on this thread.
        this.refreshLayout.setRefreshing(false);
        reloadWifiList();
    }

    private boolean onWifiItemClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // If the phone has left the prefixed network, the user is sent toward Wi-Fi settings
        // instead of connecting.
        if (!isRouterSsidValid()) {
            showGoToWifiSettings();
            return true;
        }
        final WifiInfo wifiInfo = (WifiInfo) this.wifiAdapter.getChild(groupPosition, childPosition);
        // A 5 GHz network needs confirmation when the device does not support 5 GHz; otherwise it
        // is selected directly.
        if (!this.deviceInfo.is5GhzSupported() &&
                WifiScanner.isFiveGhz(wifiInfo.getScanResult().frequency)) {
            showConfirmDialog("", getString(R.string.is_5ghz_network), confirmed -> onStaConfirmed(wifiInfo, confirmed));
        } else {
            selectWifi(wifiInfo);
        }
        return true;
    }

    private void onStaConfirmed(WifiInfo wifiInfo, boolean confirmed) {
        if (confirmed) {
            selectWifi(wifiInfo);
        }
    }

    /* =========================================
       Connect Router logic
       ========================================= */

    private void emitStaCommand(String authMode, String encryption, String deviceSSID, String ssid, String password, ObservableEmitter<Object> emitter) {
        // Router mode forces WPA2PSK with AES, whatever the network reported.
        if (this.deviceInfo != null && this.deviceInfo.isRouterMode()) {
            authMode = "WPA2PSK";
            encryption = "AES";
        }

        String secretKey;
        String authType;
        String cipherMode;

        if (!this.localOnly) {
            secretKey = this.deviceInfo.getSecretKey();
            authType = authMode;
            cipherMode = encryption;
        } else {
            secretKey = "";
            authType = authMode;
            cipherMode = encryption;
        }

        // Three command forms are used. Router mode without direct mode sends no key. Router plus
        // direct mode sends the key, with a suffix when the module needs a UUID: key "K" becomes
        // "K," plus 32 hex characters plus ",1". Other modes send the key unchanged.
        if (this.deviceInfo.isRouterMode() && !this.deviceInfo.isDirectMode()) {
            emitter.onNext(ATCommandService.joinRouter(deviceSSID, ssid, authType, cipherMode, password));
        } else if (this.deviceInfo.isRouterMode()) {
            if (secretKey != null && !secretKey.isEmpty() && this.deviceInfo.getModuleInfo().isUuidRequired()) {
                secretKey = secretKey + "," + UUID.randomUUID().toString().replace("-", "") + "," + String.valueOf(1);
            }
            emitter.onNext(ATCommandService.joinRouter(deviceSSID, ssid, authType, cipherMode, password, secretKey));
        } else {
            emitter.onNext(ATCommandService.joinRouter(deviceSSID, ssid, authType, cipherMode, password, secretKey));
        }
    }

    private void reportSwitchError(String ssid) {
        // Records the failing SSID, sets the crash reporter's scene tag and sends the collected
        // details with the local-only flag. It is called on a new thread from handleRetryChoice.
        this.connectError.ssid = ssid;
        CrashReport.setUserSceneTag(this.context, 103790);
        ErrorReporter.report(this.context, this.localOnly, "切换STA指令失败", this.connectError);
    }

    private void onConnectResult(String ssid, WifiInfo wifiInfo, String password, String deviceSSID, String authMode, String encryption, Object result) {
        Result2 res = (Result2) result;
        dismissLoading();
        // Result code 0 means the device accepted the command; any other code offers a retry.
        if (res.getCode() == 0) {
            this.connectError.ssid = ssid;
            AppSettings appSettings = AppSettings.getInstance();
            appSettings.saveWifiInfo(wifiInfo);
            // The password is remembered under the SSID followed by "RememberWifiPassword".
            // setLastSsid stores the chosen SSID.
            appSettings.putString(ssid + "RememberWifiPassword", password);
            appSettings.setLastSsid(wifiInfo.getSsid());
            openRouterCheck(wifiInfo, password, wifiInfo.getAuthModeType());
        } else {
            // Retrying repeats connectRouter with the same arguments; declining sends an error
            // report and leaves the screen open.
            showConfirmDialog("", getString(R.string.java_SettingFailed_try_again),
                    yes -> handleRetryChoice(deviceSSID, ssid, authMode, encryption, password, wifiInfo, yes));
        }
    }

    private void handleRetryChoice(String deviceSSID, String ssid, String authMode, String encryption, String password, WifiInfo wifiInfo, boolean yes) {
        if (yes) {
            connectRouter(deviceSSID, ssid, authMode, encryption, password, wifiInfo);
        } else {
            new Thread(() -> reportSwitchError(ssid)).start();
        }
    }

    public void connectRouter(String deviceSSID, String ssid, String authMode, String encryption, String password, WifiInfo wifiInfo) {
        if (!isRouterSsidValid()) {
            showGoToWifiSettings();
            return;
        }
        // The chosen network's capabilities are recorded for error reporting before the command is
        // sent.
        this.connectError.capabilities = wifiInfo.getScanResult().capabilities;
        showLoadingWithMessage(getString(R.string.txt_Loading));
        // The subscription has only a success handler, so the Result2 code alone decides success
        // or retry.
        ApiRequest.call(Observable.create(emitter -> emitStaCommand(authMode, encryption, deviceSSID, ssid, password, emitter)))
                .subscribe(result -> onConnectResult(ssid, wifiInfo, password, deviceSSID, authMode, encryption, result));
    }

    /* =========================================
       Password entry logic
       ========================================= */

    private void onSpacePasswordConfirmed(WifiInfo wifiInfo, String password, boolean askedPassword, boolean yes) {
        // "Continue" connects with the password as typed, spaces included. "Go back" reopens the
        // password dialog prefilled with it.
        if (yes) {
            connectRouter(this.fromSsid, wifiInfo.getSsid(), wifiInfo.getAuthMode(), wifiInfo.getEncryption(), password, wifiInfo);
        } else {
            askPassword(wifiInfo, password, askedPassword);
        }
    }

    private void handlePasswordInput(boolean askedPassword, WifiInfo wifiInfo, String password) {
        // An empty password is accepted only when askedPassword is true, which selectWifi sets for
        // open WEP networks. Otherwise the user gets a toast asking for a password.
        if (askedPassword || !TextUtils.isEmpty(password)) {
            if (password.contains(" ")) {
                showCustomConfirmDialog("", getString(R.string.str_text_space_tips), getString(R.string.str_continue), getString(R.string.str_GoBack),
                        yes -> onSpacePasswordConfirmed(wifiInfo, password, askedPassword, yes));
            } else {
                connectRouter(this.fromSsid, wifiInfo.getSsid(), wifiInfo.getAuthMode(), wifiInfo.getEncryption(), password, wifiInfo);
            }
        } else {
            showToastText(getString(R.string.setup_input_password));
        }
    }

    private void askPassword(WifiInfo wifiInfo, String currentPassword, boolean askedPassword) {
        showPasswordDialog(wifiInfo.getSsid(), getString(R.string.setup_input_password), currentPassword,
                password -> handlePasswordInput(askedPassword, wifiInfo, password));
    }

    private void onWepConfirmed(WifiInfo wifiInfo, boolean yes) {
        // After the RSNPSK warning, continuing opens the password dialog with the saved password
        // and rejects an empty entry.
        if (yes) {
            askPassword(wifiInfo, AppSettings.getInstance().getPassword(wifiInfo.getSsid(), ""), false);
        }
    }

    private void onWifiSettingsChoice(boolean yes) {
        if (yes) {
            // "Yes" opens system Wi-Fi settings with request code 13; "no" closes this screen.
            startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 13);
        } else {
            finish();
        }
    }

    private void openRouterCheck(WifiInfo wifiInfo, String password, int authModeType) {
        // Carries the starting extras plus the chosen network, password and auth type to the
        // router-check screen.
        Intent intent = new Intent(this.context, ActivitySetupRouterCheck.class);
        intent.putExtra("BaseDeviceInfo", this.deviceInfo);
        intent.putExtra("FromSSID", this.fromSsid);
        intent.putExtra("wifiInfo", wifiInfo);
        intent.putExtra("ToRouterPassword", password);
        intent.putExtra("ToRouterAuthModeType", authModeType);
        intent.putExtra("MAC_ID", this.macId);
        intent.putExtra("ConnectionError", this.connectError);
        intent.putExtra("FirmwareVer", this.firmwareVer);
        startActivity(intent);
        // Finishing means Back from the check screen does not return to this list.
        finish();
    }

    private void selectWifi(final WifiInfo wifiInfo) {
        boolean askedPassword;
        String password;

        // Auth mode decides the path. Open non-WEP networks connect at once with an empty
        // password. Open WEP networks ask with an empty entry allowed. RSNPSK warns before asking.
        // All others ask and require a password.
        if ("OPEN".equals(wifiInfo.getAuthMode())) {
            if (!"WEP".equals(wifiInfo.getEncryption())) {
                connectRouter(this.fromSsid, wifiInfo.getSsid(), wifiInfo.getAuthMode(), wifiInfo.getEncryption(), "", wifiInfo);
                return;
            }
            password = AppSettings.getInstance().getPassword(wifiInfo.getSsid(), "");
            askedPassword = true;
        } else if ("RSNPSK".equals(wifiInfo.getAuthMode())) {
            showCustomConfirmDialog("", getString(R.string.rsn_psk_notSupport), getString(R.string.str_continue), getString(R.string.str_cancel),
                    yes -> onWepConfirmed(wifiInfo, yes));
            return;
        } else {
            password = AppSettings.getInstance().getPassword(wifiInfo.getSsid(), "");
            askedPassword = false;
        }

        askPassword(wifiInfo, password, askedPassword);
    }

    private void showGoToWifiSettings() {
        // The {SSID_Prefix} placeholder in the note is replaced with one of the three setup
        // prefixes.
        String note = getString(R.string.go_wifi_setting_note).replaceAll("[{]SSID_Prefix[}]", "LEDnet");
        showCustomConfirmDialog(getString(R.string.tips_not_device), note,
                getString(R.string.setup_router_check_btn_gotowifi_setting),
                getString(R.string.str_cancel),
                this::onWifiSettingsChoice);
    }
}
