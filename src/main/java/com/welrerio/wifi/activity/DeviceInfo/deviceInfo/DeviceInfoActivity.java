package com.welrerio.wifi.activity.DeviceInfo.deviceInfo;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.e9.component.DaggerDeviceInfoComponent;
import com.welrerio.wifi.e9.module.DeviceInfoModule;

/**
 * Details of one device, given as the "BaseDeviceInfo" extra: its name (tap to rename), module
 * and firmware information, whether a firmware update is offered (tap to update), the Wi-Fi
 * strength, and the way to its accessibility settings. The presenter comes from
 * DaggerDeviceInfoComponent and does the work.
 */
public class DeviceInfoActivity extends BaseActivity<DeviceInfoPresenter> {
    private BaseDeviceInfo deviceInfo;

    private TextView nameText;
    private TextView infoText;
    private TextView updateText;
    private TextView wifiStrengthText;
    private ProgressBar loadingIndicator;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_info;
    }

    @Override
    protected void initData() {
        // The device the connection manager knows by the extra's MAC; the screen closes without it.
        BaseDeviceInfo extra = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        if (extra == null || ConnectionManager.getCurrent() == null) {
            finish();
            return;
        }
        deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(extra.getMacAddress());
        if (deviceInfo == null) {
            finish();
            return;
        }
        DaggerDeviceInfoComponent.builder().setDeviceInfoModule(new DeviceInfoModule(deviceInfo, this)).build().injectMembers(this);
    }

    @Override
    protected void initViews() {
        if (presenter == null) {
            return;
        }
        setTitle(R.string.device_info_title);
        nameText = findViewById(R.id.tv_device_name);
        infoText = findViewById(R.id.tv_module_info);
        updateText = findViewById(R.id.tv_update);
        wifiStrengthText = findViewById(R.id.tv_wifi_strength);
        loadingIndicator = findViewById(R.id.pb_module_info);
        nameText.setText(deviceInfo.getName());
        findViewById(R.id.layout_device_name).setOnClickListener(v -> presenter.showRenameDialog());
        findViewById(R.id.layout_update).setOnClickListener(v -> presenter.promptFirmwareUpdate());
        findViewById(R.id.layout_accessibility).setOnClickListener(v -> presenter.openAccessibilityPage());
        setUpdateAvailable(false);
        presenter.loadModuleDetail();
        presenter.loadWifiStrength();
    }

    public void setDeviceName(String name) {
        nameText.setText(name);
    }

    public void showInfoText(String text) {
        hideLoadingIndicator();
        infoText.setText(text);
    }

    public void showLoadingIndicator() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    public void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    public void setUpdateAvailable(boolean available) {
        updateText.setText(available ? R.string.device_info_update_available : R.string.device_info_up_to_date);
    }

    /**
     * The strength is the router's RSSI in dBm, for example -52.
     */
    public void setWifiStrength(byte rssi) {
        wifiStrengthText.setText(getString(R.string.device_info_wifi_strength_dbm).replace("{%@}", String.valueOf(rssi)));
    }

    public void showWifiStrengthError() {
        wifiStrengthText.setText(R.string.device_info_wifi_strength_unknown);
    }

    /**
     * A finished firmware update (request 99) changes the module, so its details are read again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99 && resultCode == RESULT_OK) {
            presenter.loadModuleDetail();
        }
    }
}
