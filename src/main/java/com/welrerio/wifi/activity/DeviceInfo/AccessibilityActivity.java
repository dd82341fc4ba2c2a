/*
 * Shows accessibility settings for one device, picked by the "macAddress" extra, and ends the
 * screen when there is no current connection or no matching device. After ButterKnife binds the
 * views, refreshUi shows either the assist switch or the CCT row, never both, depending on whether
 * the device supports assist. The assist switch writes straight to AppSettings for that MAC.
 * Tapping the CCT row opens a ToggleConfirmDialog seeded with the current value, stores the choice
 * under a MAC-keyed flag and redraws the screen.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.UserControl.ToggleConfirmDialog;

public class AccessibilityActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous dialog in setCCT can be given the activity as its Context.
     */
    private Context activityContext;
    private BaseDeviceInfo deviceInfo;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_cct_status)
    TextView tv_cct_status;
    @BindView(R.id.tv_cct_tips)
    TextView tv_cct_tips;
    @BindView(R.id.ll_root)
    View rootView;
    @BindView(R.id.ll_all_assist)
    LinearLayout ll_all_assist;
    @BindView(R.id.ll_all_cct)
    LinearLayout ll_all_cct;
    @BindView(R.id.sc_assist)
    SwitchCompat sc_assist;

    /**
     * Reads the per-MAC CCT flag, so it must only be called after loadDevice has found the device.
     */
    private boolean isCctEnabled() {
        return AppSettings.getInstance().isCctAble(deviceInfo.getMacAddress());
    }
    
    /**
     * finish() only schedules the close and execution continues, so callers must check deviceInfo
     * for null; it stays null when the MAC is empty or there is no current connection.
     */
    private void loadDevice() {
        Intent intent = getIntent();
        String mac = intent.getStringExtra("macAddress");
        if (TextUtils.isEmpty(mac) || ConnectionManager.getCurrent() == null) {
            finish();
        } else {
            deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
            if (deviceInfo == null) {
                finish();
            }
        }
    }

    private void refreshUi() {
        String deviceName = deviceInfo.getName();
        tv_name.setText(deviceName);
        String tips = getString(R.string.device_detail_cct_tips);
        tv_cct_tips.setText(tips.replace("{%@}", deviceName));
        // Exactly one of the two sections stays visible: assist-capable devices hide the CCT
        // section, and all others hide the assist section.
        if (deviceInfo.isAssistSupported()) {
            ll_all_cct.setVisibility(View.GONE);
            // The saved state is applied before the listener is attached, so this setChecked does
            // not write the same value back through onAssistToggled.
            sc_assist.setChecked(AppSettings.getInstance().isAssistEnabled(deviceInfo.getMacAddress()));
            sc_assist.setOnCheckedChangeListener((buttonView, isChecked) -> onAssistToggled(buttonView, isChecked));
        } else {
            ll_all_assist.setVisibility(View.GONE);
            tv_cct_status.setText(getString(isCctEnabled() ? R.string.txt_ON : R.string.txt_OFF));
        }
    }

    private void onAssistToggled(CompoundButton buttonView, boolean isChecked) {
        AppSettings.getInstance().setAssistEnabled(deviceInfo.getMacAddress(), isChecked);
    }

    private void onNavigateBack(View v) {
        finish();
    }

    /**
     * The key is a fixed prefix plus the device MAC, so each device keeps its own flag.
     */
    private void saveCctAble(boolean enable) {
        AppSettings.getInstance().putBoolean("SAVE_CCT_ABLE_33_" + deviceInfo.getMacAddress(), enable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessibility);
        activityContext = this;
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        loadDevice();
        // Without this guard, refreshUi would dereference a null deviceInfo while the finish
        // scheduled in loadDevice is still pending.
        if (deviceInfo == null) {
            return;
        }
        refreshUi();
    }

    @OnClick({R.id.ll_cct})
    void setCCT() {
        new ToggleConfirmDialog(activityContext) {
            @Override
            public void onValueSelected(boolean newValue) {
                saveCctAble(newValue);
                // Redraws from stored settings, so the ON/OFF text follows what isCctEnabled now
                // returns.
                refreshUi();
            }
        }.show(rootView, isCctEnabled());
    }
}
