/*
 * Shows and changes the remote-access setting of one device, combining AT commands sent to the
 * device over the LAN with cloud calls through RemoteWebApi. Enabling runs the device command, a
 * progress wait, then a cloud openRemote request with retries, and finally rereads the device.
 * Disabling runs the cloud removeRemote first, then the device command and a progress wait, and
 * then ends the screen. The device's RemoteInfo in remoteSetting and the bound-account list drive
 * updateRemoteViews, which needs remoteSetting loaded first. Failures go through
 * checkDeviceConnection, whose integer tag picks the message shown after an optional device log
 * query.
 */
package com.welrerio.wifi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.NetworkDiagnoseForDevice.NetworkDiagnoseActivity;
import com.welrerio.wifi.adapter.ShareDeviceAdapter;
import com.welrerio.wifi.bug.ConnectRemoteException;
import com.welrerio.wifi.bug.RemoteDeviceReport;
import com.welrerio.wifi.cloud.RemoteWebApi;
import com.welrerio.wifi.timer.ProgressTask;

import welrerio.wifi.library.command.ATCommandService;
import welrerio.wifi.library.result.Result2;
import welrerio.wifi.library.net.TcpClient;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is its own click listener, so the checkbox and the authorization button share one
 * onClick that dispatches by view id.
 */
public class ActivitySettingRemote extends ActivityBase implements View.OnClickListener {
    private View rootView;
    /**
     * deviceIp and deviceMac are copied out of deviceInfo in onCreate. deviceIp is the target of
     * every AT command and of the device-log query, and deviceMac is the key for the cloud account
     * calls.
     */
    private String deviceIp;
    private String deviceMac;
    private BaseDeviceInfo deviceInfo;

    private TextView remoteStatusText, authInfoText;
    private TextView appearanceText;
    private CheckBox openRemoteCheckBox;
    private Button authorButton;
    private ListView accountListView;

    /**
     * Null until loadRemoteSettings succeeds. updateRemoteViews dereferences it, and cloud
     * openRemote calls send its authKey, or an empty key while it is still null.
     */
    private ATCommandService.RemoteInfo remoteSetting;
    /**
     * The same instance is handed to the adapter, and onAccountsLoaded clears and refills it in
     * place rather than replacing it.
     */
    private List<SOUserAccount> boundAccounts = new ArrayList<>();
    private ShareDeviceAdapter accountAdapter;
    /**
     * The current user's id from AppSettings, empty when no account is stored. It is compared with
     * each account's userName to find this user's binding, and with bindedUniID to choose between
     * removing the device and unbinding another user.
     */
    private String userId = "";
    /**
     * Set just before checkDeviceConnection is called with tag 3, and read by showRemoteError for
     * that tag to fill the error dialog.
     */
    private RequestErrorException lastError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_remote);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle(getString(R.string.Setting_RemoteSetting));
        setSupportActionBar(toolbar);

        deviceInfo = (BaseDeviceInfo) this.getIntent().getSerializableExtra("BaseDeviceInfo");
        // Without the serialized device there is nothing to configure; returning after finish
        // keeps initViews and loadRemoteSettings from dereferencing a null deviceInfo.
        if (deviceInfo == null) {
            this.finish();
            return;
        }

        this.deviceMac = deviceInfo.getMacAddress();
        this.deviceIp = deviceInfo.getIpAddress();

        AppSettings settings = AppSettings.getInstance();
        this.userId = settings.getString("AccountUserID", "");

        initViews();
        // The first read from the device; its result decides whether accounts are loaded and how
        // the views are shown.
        loadRemoteSettings();
    }

    //初始化控件
    private void initViews() {
        rootView = this.findViewById(R.id.root_layout);
        TextView deviceNameText = findViewById(R.id.a_setting_remote_tvDeviceTitle);
        remoteStatusText = findViewById(R.id.a_setting_remote_tvRemoteStatus);
        authInfoText = findViewById(R.id.a_setting_remote_tvMyAuthInfo);
        appearanceText = findViewById(R.id.a_setting_remote_tvAppearance);
        TextView userIdText = findViewById(R.id.a_setting_remote_tvUserId);
        openRemoteCheckBox = findViewById(R.id.a_setting_remote_chkOpenRemote);
        authorButton = findViewById(R.id.a_setting_remote_btnAuthor);
        accountListView = findViewById(R.id.a_setting_remote_listView);

        Button networkDiagnoseButton = findViewById(R.id.btn_network_diagnose);
        // The diagnose button is hidden at start, but its click handler is still wired below.
        networkDiagnoseButton.setVisibility(View.GONE);

        deviceNameText.setText(deviceInfo.getName());
        userIdText.setText(this.userId);

        accountAdapter = new ShareDeviceAdapter(this, boundAccounts);
        accountListView.setAdapter(accountAdapter);

        openRemoteCheckBox.setOnClickListener(this);
        authorButton.setOnClickListener(this);
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row tap offers the unbind menu for that account, including the current
                // user's own row.
                final SOUserAccount account = boundAccounts.get(position);
                showUnbindMenu(account);
            }
        });

        networkDiagnoseButton.setOnClickListener(v -> openNetworkDiagnose(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the screen adds no menu items of its
        // own.
        return true;
    }

    //toolbar返回
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow closes the screen; every other item goes to the base class.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    // 根据远程控制的状态显示界面的不同
    private void updateRemoteViews() {
        this.openRemoteCheckBox.setChecked(this.remoteSetting.enabled);

        if (this.remoteSetting.enabled) {
            this.appearanceText.setVisibility(View.VISIBLE);
            this.accountListView.setVisibility(View.VISIBLE);
            this.authorButton.setVisibility(View.VISIBLE);
            this.remoteStatusText.setText(this.remoteSetting.online ? getString(R.string.ETAcctCell_HasBound_Online) : getString(R.string.ETAcctCell_HasBound_Offline));
        } else {
            this.appearanceText.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the list's space in the layout while remote access
            // is off.
            this.accountListView.setVisibility(View.INVISIBLE);
            this.authorButton.setVisibility(View.GONE);
            this.remoteStatusText.setText(getString(R.string.remote_remotestatus_off));
        }

        SOUserAccount boundAccount = findBoundAccount(this.userId);
        if (boundAccount != null) {
            this.authInfoText.setText(getString(R.string.ETUserRemete_HasBound));
            this.authorButton.setVisibility(View.GONE);
        } else {
            this.authInfoText.setText(getString(R.string.ETUserRemete_UnBound));
            if (this.remoteSetting.enabled) {
                this.authorButton.setVisibility(View.VISIBLE);
            }
        }
        // Refreshes the rows after onAccountsLoaded has refilled boundAccounts.
        this.accountAdapter.notifyDataSetChanged();
    }

    /**
     * Binds the current user to the device in the cloud by sending the openRemote request with the
     * device's details. Success reloads the account list through onRemoteBound, and errors show
     * the code and message.
     */
    private void queryAuthInfo() {
        SOModuleItem moduleItem = new SOModuleItem();
        moduleItem.deviceType = this.deviceInfo.getDeviceType();
        moduleItem.ledVersionNum = this.deviceInfo.getLedVersionNum();
        moduleItem.moduleID = this.deviceInfo.getModuleInfo().moduleId;
        moduleItem.macAddress = this.deviceInfo.getMacAddress();
        moduleItem.deviceName = this.deviceInfo.getName();
        TimeZone timezone = TimeZone.getDefault();
        moduleItem.timeZoneID = timezone.getID();
        // TimeZone returns milliseconds, and dividing by 1000 sends seconds: a raw offset of
        // 28,800,000 ms becomes 28800, and a one-hour DST saving becomes 3600.
        moduleItem.dstOffset = timezone.getDSTSavings() / 1000;
        moduleItem.rawOffset = timezone.getRawOffset() / 1000;

        showLoadingWithMessage(getString(R.string.txt_Loading));
        // When remoteSetting has not been loaded yet, an empty auth key is sent.
        RemoteWebApi.openRemote(moduleItem, this.remoteSetting != null ? this.remoteSetting.authKey : "", "OpenRemote")
                .subscribe(this::onRemoteBound, new RequestErrorCallback() {

                    @Override
                    public void onRequestError(RequestErrorException exception) {
                        dismissLoading();
                        showTextDialog(exception.getErrorCode() + "", exception.getMessage());
                    }
                });
    }

    /**
     * Does not dismiss the loading view itself; loadBoundAccounts shows it again, and
     * onAccountsLoaded or its error callback dismisses it. It also asks ConnectionManager to
     * reload its remote device list.
     */
    private void onRemoteBound(Boolean isSuccess) {
        loadBoundAccounts();
        ConnectionManager.getCurrent().reLoadRemoteDeciceList();
    }

    /**
     * Linear search by userName that returns null when no account matches, including on an empty
     * list.
     */
    private SOUserAccount findBoundAccount(String userName) {
        for (SOUserAccount account : this.boundAccounts) {
            if (account.userName.equals(userName)) {
                return account;
            }
        }
        return null;
    }

    /**
     * When the chosen account's id equals the current user's, the device's remote binding is
     * removed with the same removeRemote call that closeRemote uses; otherwise only that other
     * user is unbound from macCode. Both success paths dismiss the loading view and reload the
     * list, while the two error paths report through different dialogs.
     */
    private void bindOrUnbindAccount(String userId, String macCode) {
        showLoadingWithMessage(getString(R.string.txt_Loading));
        Observable<Boolean> observable;
        Consumer<Boolean> onNext;
        RequestErrorCallback onError;

        if (userId.equals(this.userId)) {
            observable = RemoteWebApi.removeRemote(macCode);
            onNext = this::onAccountBound;
            onError = new RequestErrorCallback() {

                @Override
                public void onRequestError(RequestErrorException exception) {
                    dismissLoading();
                    showTextDialog(exception.getErrorCode() + "", exception.getMessage());
                }
            };
        } else {
            observable = RemoteWebApi.unbindUser(macCode, userId);
            onNext = this::onAccountUnbound;
            onError = new RequestErrorCallback() {

                @Override
                public void onRequestError(RequestErrorException exception) {
                    dismissLoading();
                    showRequestError(exception);
                }
            };
        }

        // Subscribing starts the request, and the chosen observer pair decides what follows.
        observable.subscribe(onNext, onError);

    }

    private void onAccountBound(Boolean isSuccess2) {
        dismissLoading();
        loadBoundAccounts();
    }

    private void onAccountUnbound(Boolean isSuccess2) {
        dismissLoading();
        loadBoundAccounts();
    }

    /**
     * Fetches the cloud list of accounts bound to deviceMac. A failure shows the error and then
     * closes the screen whichever button is pressed, since finishActivity ignores its argument.
     */
    private void loadBoundAccounts() {
        showLoadingWithMessage(getString(R.string.txt_Loading));
        RemoteWebApi.getBoundAccounts(deviceMac)
                .subscribe(this::onAccountsLoaded, new RequestErrorCallback() {

                    @Override
                    public void onRequestError(RequestErrorException exception) {
                        dismissLoading();
                        showDialogWithCallback(exception.getErrorCode() + "", exception.getMessage(), this::finishActivity);
                    }

                    private void finishActivity(boolean confirm) {
                        ActivitySettingRemote.this.finish();
                    }
                });
    }

    /**
     * A null list keeps the previous entries but still refreshes the views, so changes to
     * remoteSetting are applied either way.
     */
    private void onAccountsLoaded(List<SOUserAccount> boundAccountList) {
        dismissLoading();
        if (boundAccountList != null) {
            this.boundAccounts.clear();
            this.boundAccounts.addAll(boundAccountList);
        }
        updateRemoteViews();
    }

    /**
     * First step of enabling remote access. It sends the open-and-reset command on a background
     * thread and chooses the secure variant when either the module or the firmware is secure.
     */
    private void openRemote() {
        showLoadingWithMessage(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Result2<Boolean>>() {

            @Override
            protected Result2<Boolean> doInBackground(String... params) {
                String targetIp = params[0];

                if (!deviceInfo.isSecureModule() && !deviceInfo.isSecureFirmware()) {
                    return ATCommandService.openRemoteAndReset(targetIp, deviceInfo.getPassword());
                } else {
                    return ATCommandService.openRemoteAndResetSecure(targetIp, deviceInfo.getPassword(), deviceInfo.getModuleInfo().requiresAuth());
                }
            }

            @Override
            protected void onPostExecute(Result2<Boolean> result) {
                dismissLoading();
                // Only a zero code with a true payload counts as success. Anything else goes to
                // checkDeviceConnection with tag 1, which ends in a short retry toast.
                if (result.getCode() == 0 && result.getData()) {
                    waitForRemoteReset();
                } else {
                    checkDeviceConnection(deviceIp, 1);
                }
                super.onPostExecute(result);
            }
        }.execute(this.deviceIp);
    }

    /**
     * Shows a non-cancelable horizontal progress dialog while the device resets, then starts cloud
     * authorization as a fresh attempt.
     */
    private void waitForRemoteReset() {
        AppLog.log("openRemoteStep2WaitingToReset");

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.remote_waitingforreset_msg));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();

        ProgressTask progressTask = new ProgressTask();
        progressTask.setListener(new ProgressTask.ProgressListener() {

            @Override
            public void onProgress(ProgressTask task, double progress) {
                // Progress is scaled by 100 to match setMax(100) and then rounded, so 0.456 shows
                // as 46.
                progressDialog.setProgress((int) Math.round(progress * 100));
            }

            @Override
            public void onFinish(ProgressTask task) {
                // If the activity is already finishing, the dialog is left as it is and no cloud
                // request is made.
                if (isFinishing())
                    return;
                progressDialog.dismiss();

                requestRemoteAuth(false);
            }
        });
        // The wait length is passed to ProgressTask as 20000; onFinish fires when the task
        // completes.
        progressTask.start(20000);
    }

    /**
     * Counts retries of the current authorization attempt; every non-retry call resets it to 0.
     */
    private int retryCount = 0;

    /**
     * Registers the freshly reset device in the cloud, and a retry skips showing the loading view
     * because the first attempt already did. Trace for repeated 40001 errors: the first call sets
     * the count to 0, an error retries with 1, another retries with 2, and the third error fails
     * count < 2 and reports tag 2, making three requests in all.
     */
    private void requestRemoteAuth(boolean isReTry) {

        if (isReTry) {
            this.retryCount++;
        } else {
            this.showLoadingWithMessage(getString(R.string.remote_GettingAuth));
            this.retryCount = 0;
        }

        SOModuleItem moduleItem = new SOModuleItem();
        moduleItem.deviceType = this.deviceInfo.getDeviceType();
        moduleItem.ledVersionNum = this.deviceInfo.getLedVersionNum();
        moduleItem.moduleID = this.deviceInfo.getModuleInfo().moduleId;
        moduleItem.macAddress = this.deviceInfo.getMacAddress();
        moduleItem.deviceName = this.deviceInfo.getName();

        TimeZone timezone = TimeZone.getDefault();
        moduleItem.timeZoneID = timezone.getID();
        moduleItem.dstOffset = timezone.getDSTSavings() / 1000;
        moduleItem.rawOffset = timezone.getRawOffset() / 1000;

        RemoteWebApi.openRemote(moduleItem, this.remoteSetting != null ? this.remoteSetting.authKey : "", "OpenRemote").subscribe(this::onRemoteOpened, new RequestErrorCallback() {

            @Override
            public void onRequestError(RequestErrorException exception) {
                if (exception.getErrorCode() == 40001) {
                    // 40001 is retried up to two times before reporting that authorization failed
                    if (retryCount < 2) {
                        requestRemoteAuth(true);
                        return;
                    }
                    dismissLoading();
                    // Tag 2 ends in the cannot-authorize dialog, whose retry button restarts at
                    // requestRemoteAuth(false).
                    checkDeviceConnection(deviceIp, 2);
                } else {
                    dismissLoading();
                    // Kept so that showRemoteError can show this error's code and message for tag
                    // 3.
                    lastError = exception;
                    checkDeviceConnection(deviceIp, 3);
                }
            }
        });
    }

    /**
     * Rereads the device so the screen reflects its new state, and refreshes ConnectionManager's
     * remote device list.
     */
    private void onRemoteOpened(Boolean isSuccess) {
        loadRemoteSettings();
        ConnectionManager.getCurrent().reLoadRemoteDeciceList();
    }

    /**
     * Second step of disabling: the device is told to close remote access only after the cloud
     * binding is removed.
     */
    private void onRemoteClosed(Boolean isSuccess) {
        dismissLoading();
        saveRemoteSettings();
    }

    /**
     * Disabling starts in the cloud. On error the device command is never sent, and the code and
     * message are shown.
     */
    private void closeRemote(String deviceMAC) {
        showLoadingWithMessage(getString(R.string.txt_Loading));
        RemoteWebApi.removeRemote(deviceMAC).subscribe(this::onRemoteClosed, new RequestErrorCallback() {

            @Override
            public void onRequestError(RequestErrorException exception) {
                dismissLoading();
                showTextDialog(exception.getErrorCode() + "", exception.getMessage());
            }
        });
    }

    /**
     * Reads the remote state from the device on a background thread; it runs on start, after
     * remote access is opened, and on retries.
     */
    private void loadRemoteSettings() {
        showLoadingWithMessage(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Result2<ATCommandService.RemoteInfo>>() {

            @Override
            protected Result2<ATCommandService.RemoteInfo> doInBackground(String... params) {
                String deviceIp = params[0];
                // The device password and account are passed as the settings and command passwords
                // to the secure queries.
                String settingsPsw = deviceInfo.getPassword();
                String cmdPsw = deviceInfo.getAccount();

                // Secure modules or firmware need the auth variants. hasExtendedRemoteInfo selects the
                // extended query in both branches.
                if (!deviceInfo.isSecureModule() && !deviceInfo.isSecureFirmware()) {
                    if (deviceInfo.hasExtendedRemoteInfo()) {
                        return ATCommandService.getExtendedRemoteInfo(deviceIp);
                    }
                    return ATCommandService.getRemoteInfo(deviceIp);

                } else {
                    if (deviceInfo.hasExtendedRemoteInfo()) {
                        return ATCommandService.getExtendedRemoteInfoSecure(deviceIp, settingsPsw, cmdPsw, deviceInfo.getModuleInfo().requiresAuth());
                    }

                    return ATCommandService.getRemoteInfoSecure(deviceIp, settingsPsw, cmdPsw, deviceInfo.getModuleInfo().requiresAuth());
                }
            }

            @Override
            protected void onPostExecute(Result2<ATCommandService.RemoteInfo> result) {
                dismissLoading();
                if (result.getCode() == 0) {
                    remoteSetting = result.getData();

                    // When enabled, the view update waits for the account list; when disabled, the
                    // views update at once with whatever boundAccounts already holds.
                    if (remoteSetting.enabled) {
                        loadBoundAccounts();

                        // 设备状态未连接上远程服务器
                        if (!remoteSetting.online && deviceInfo.getConnectionStatusRemote() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
                            // Tag 4 is used only when both the device's answer and the cached
                            // remote status say offline. showRemoteError has no branch for 4, so
                            // this path only unchecks the box and, when supported, reports the
                            // device log.
                            checkDeviceConnection(deviceIp, 4);
                        }
                    } else {
                        updateRemoteViews();
                    }
                } else {
                    // Failure offers a retry that reruns this whole read, or else closes the
                    // screen.
                    showConfirmDialog(getString(R.string.java_Cannot_load_settings), getString(R.string.java_Do_you_want_try_again), new BooleanCallback() {

                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                loadRemoteSettings();
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }
        }.execute(this.deviceIp);
    }

    /**
     * Sends the close-and-reset command once the cloud binding is gone. Success starts the closing
     * wait, and failure shows a toast without retrying.
     */
    private void saveRemoteSettings() {
        showLoadingWithMessage(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Result2<Boolean>>() {
            @Override
            protected Result2<Boolean> doInBackground(String... params) {
                String targetIp = params[0];

                if (!deviceInfo.isSecureModule() && !deviceInfo.isSecureFirmware()) {
                    return ATCommandService.closeRemoteAndReset(targetIp);
                } else {
                    return ATCommandService.closeRemoteAndResetSecure(targetIp);
                }
            }

            @Override
            protected void onPostExecute(Result2<Boolean> result) {
                dismissLoading();
                if (result.getCode() == 0 && result.getData()) {
                    waitForRemoteClose();
                } else {
                    Toast.makeText(context, R.string.java_not_save_try_again, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(this.deviceIp);
    }

    /**
     * The menu has a single entry, so any selection triggers the unbind, and the index and value
     * are ignored.
     */
    private void showUnbindMenu(final SOUserAccount account) {
        ArrayList<ListValueItem> list = new ArrayList<>();
        list.add(new ListValueItem(1, getString(R.string.ETUserRemete_DeleteBound)));

        ListPickerDialog popup = new ListPickerDialog(context) {
            @Override
            public void onItemSelected(int index, ListValueItem value) {
                bindOrUnbindAccount(account.bindedUniID, deviceMac);
            }
        };
        popup.setItems(list);
        popup.showPopup(rootView);
    }

    /**
     * Marks the ConnectionManager entry for this MAC address as RemoteNotFound before the wait,
     * then closes the screen when the progress task finishes.
     */
    private void waitForRemoteClose() {
        // This local variable shadows the field and holds the record found in ConnectionManager by
        // MAC address.
        BaseDeviceInfo deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(this.deviceInfo.getMacAddress());
        deviceInfo.setConnectionStatusRemote(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.remote_waitingforreset_msg_colseRemote));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();

        ProgressTask progressTask = new ProgressTask();
        progressTask.setListener(new ProgressTask.ProgressListener() {

            @Override
            public void onProgress(ProgressTask task, double progress) {
                progressDialog.setProgress((int) Math.round(progress * 100));
            }

            @Override
            public void onFinish(ProgressTask task) {
                progressDialog.dismiss();
                finish();
            }
        });
        progressTask.start(20000);
    }

    // Queries the device over the LAN and reports its answer before showing the error
    private void checkDeviceConnection(final String deviceIp, final int tag) {

        // The checkbox is unchecked first because every caller reaches here after a failed or
        // offline step. Modules without query support skip straight to the tag's message.
        this.openRemoteCheckBox.setChecked(false);
        showLoading();

        if (deviceInfo.getModuleInfo().isQuerySupported()) {
            // The socket work runs inside Observable.create. close sits in finally, so the client
            // is released even when connect or sendAndReceive throws, and the exception then
            // reaches onDeviceLogError.
            Observable<Object> observable = ApiRequest.call(Observable.create(e -> {
                int port = 5577;
                TcpClient client = new TcpClient(deviceIp);
                byte[] data;
                try {
                    client.connect(port);
                    data = client.sendAndReceive(ProtocolCodec.getDeviceLogCommand());
                } finally {
                    client.close();
                }
                // The reply bytes become a String in the platform default charset.
                e.onNext(new String(data));
            }));

            observable.subscribe(o -> onDeviceLogReceived(tag, o), e -> onDeviceLogError(tag, e));

        } else {
            dismissLoading();
            showRemoteError(tag);
        }
    }

    /**
     * Attaches the device log and a JSON summary of the device's identity and connection state to
     * a caught-exception crash report, then shows the tag's message.
     */
    private void onDeviceLogReceived(int tag, Object data) {
        dismissLoading();
        String result = (String) data;
        Log.e("size", "result = " + result);
        CrashReport.setUserSceneTag(this, 108572);
        // A log longer than 150 characters is split across two keys: a 400-character log stores
        // characters 0 to 149 under deviceLog and the remaining 250 under deviceLog2.
        if (result.length() > 150) {
            CrashReport.putUserData(this, "deviceLog", result.substring(0, 150));
            CrashReport.putUserData(this, "deviceLog2", result.substring(150, result.length()));
        } else {
            CrashReport.putUserData(this, "deviceLog", result);
        }

        RemoteDeviceReport report = new RemoteDeviceReport();
        report.macAddress = this.deviceInfo.getMacAddress();
        report.moduleId = this.deviceInfo.getModuleInfo().moduleId;
        report.ledVersionNum = this.deviceInfo.getLedVersionNum();
        report.deviceType = this.deviceInfo.getDeviceType();
        report.ipAddress = this.deviceInfo.getIpAddress();
        report.connectionStatus = this.deviceInfo.getConnectionStatusLocal().getValue();
        report.remoteStatus = this.deviceInfo.getConnectionStatusRemote().getValue();

        CrashReport.postCatchedException(new ConnectRemoteException(JsonConverter.getInstance().toJson(report)));
        showRemoteError(tag);
    }

    private void onDeviceLogError(int tag, Throwable throwable) {
        dismissLoading();
        showRemoteError(tag);
    }

    /**
     * Tag 1 (device command failed) shows a toast. Tag 3 (any other cloud error) shows lastError
     * in a dialog and then reloads the settings whichever button is pressed. Tag 2 (authorization
     * retries used up) offers retry or go back, and any other tag, such as 4, shows nothing.
     */
    private void showRemoteError(int tag) {
        if (tag == 1) {
            Toast.makeText(this.context, R.string.java_not_save_try_again, Toast.LENGTH_SHORT).show();
        } else if (tag == 3) {
            showDialogWithCallback(lastError.getErrorCode() + "", lastError.getMessage(), isConfirmed -> reloadSettings(isConfirmed));
        } else if (tag == 2) {
            showCustomConfirmDialog(getString(R.string.remote_CannotAuth), getString(R.string.remote_CannotAuthDetail), getString(R.string.remote_ReTry), getString(R.string.remote_GoBack), isConfirmed -> onAuthRetry(isConfirmed));
        }
    }

    /**
     * Choosing go back does nothing here, so the screen stays open with the checkbox unchecked.
     */
    private void onAuthRetry(boolean isRetry) {
        if (isRetry) {
            requestRemoteAuth(false);
        }
    }

    private void reloadSettings(boolean isConfirmed) {
        loadRemoteSettings();
    }

    /**
     * Passes the module's remote parameter, with the device's IP and MAC, to the diagnosis screen.
     */
    private void openNetworkDiagnose(View v) {
        Intent intent = new Intent(this, NetworkDiagnoseActivity.class);
        intent.putExtra("deviceServer", deviceInfo.getModuleInfo().getRemoteParam());
        intent.putExtra("deviceIp", deviceIp);
        intent.putExtra("deviceMac", deviceMac);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The checkbox has already toggled when the click arrives, so checked means the user asked
        // to enable remote access.
        if (v.getId() == R.id.a_setting_remote_chkOpenRemote) {
            if (openRemoteCheckBox.isChecked()) {
                openRemote();
            } else {
                closeRemote(this.deviceInfo.getMacAddress());
            }
        } else if (v.getId() == R.id.a_setting_remote_btnAuthor) {
            queryAuthInfo();
        }
    }
}
