/*
 * Runs the last setup screen, where the user names the newly added device; the field starts with
 * the device's current name. In local-only mode Save stores the name only in the local database.
 * Otherwise it first posts the name to the server and saves it locally only after the server
 * accepts it. Every Save path ends in gotoWifiSettings, which opens the launcher intent with
 * ACTION_WIFI_CHANGE and closes this screen.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.observer.ActivityLauncher;

public class ActivitySetupRouterOK extends ActivityBase {
    /**
     * Read from the "BaseDeviceInfo" extra, the same key ActivitySetupRouterCheck writes.
     */
    BaseDeviceInfo deviceInfo;
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_router_ok);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionBar_title_setup_ok);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        this.deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        initViews();
    }

    private void gotoWifiSettings() {
        Intent intent = ActivityLauncher.createIntent(ActivitySetupRouterOK.this, "PIX01");
        intent.setAction("ACTION_WIFI_CHANGE");
        startActivity(intent);
        finish();
    }

    private void initViews() {
        Button finishButton = findViewById(R.id.a_setup_ok_btnFinish);
        this.nameEdit = findViewById(R.id.a_setup_ok_etName);
        nameEdit.setText(deviceInfo.getName());
        finishButton.setOnClickListener(this::onSaveClick);
    }

    /**
     * Runs after the server accepted the name. The local record is updated to the same name before
     * leaving.
     */
    private void onRenameSuccess(SODeviceNameInfo nameInfo, Boolean m) {
        dismissLoading();
        DeviceManager.updateDeviceName(deviceInfo, nameInfo.deviceName, context, null);
        gotoWifiSettings();
    }

    private void onSaveClick(View v) {
        String deviceNameString = this.nameEdit.getText().toString();
        // An empty field falls back to the device's current name, so clearing the field and saving
        // keeps the name unchanged.
        if (TextUtils.isEmpty(deviceNameString)) {
            deviceNameString = deviceInfo.getName();
        }
        SODeviceNameInfo nameInfo = new SODeviceNameInfo();
        nameInfo.macAddress = deviceInfo.getMacAddress();
        nameInfo.deviceName = deviceNameString;
        // Local-only mode skips the server and the loading indicator.
        if (AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false)) {
            DeviceManager.updateDeviceName(deviceInfo, nameInfo.deviceName, context, null);
            gotoWifiSettings();
            return;
        }
        showLoading();
        ServerApi.postDeviceName(nameInfo).subscribe(m -> onRenameSuccess(nameInfo, m), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                dismissLoading();
                showDialogWithCallback("", getString(R.string.tips_rename_fail), new ActivityBase.BooleanCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        gotoWifiSettings();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every other key and action is consumed and ignored. Back asks for confirmation and
        // leaves the same way gotoWifiSettings does.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        showConfirmDialog("", getString(R.string.setup_connect_cancel), new BooleanCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    Intent intent = ActivityLauncher.createIntent(ActivitySetupRouterOK.this, "PIX01");
                    intent.setAction("ACTION_WIFI_CHANGE");
                    startActivity(intent);
                    finish();
                }
            }
        });
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // This toolbar item closes the screen without confirming and without saving the name.
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
