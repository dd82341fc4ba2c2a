package com.welrerio.wifi.activity.NewSymphony;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityOtherBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;

import java.util.ArrayList;

/**
 * Sets a symphony strip up: its LED count, IC type and colour order, in the strip setting popup
 * that opens with the screen (and again from its button). Confirming sends the setting
 * (ProtocolCodec.buildSymphonySettingCommand), keeps it on the device and closes the screen. The
 * strip is the device with the "mac" extra; without it the screen closes.
 */
public class SymphonySettingActivity extends ActivityOtherBase {
    private BaseDeviceInfo device;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symphony_setting);
        String mac = getIntent().getStringExtra("mac");
        device = ConnectionManager.getCurrent() == null ? null : ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
        if (device == null) {
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(device.getName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        rootView = findViewById(R.id.root_layout);
        findViewById(R.id.a_symphony_setting_btnSet).setOnClickListener(v -> showSettings());
        rootView.post(this::showSettings);
    }

    /**
     * Opens with the kept LED count, IC type (wiring type) and colour order; the IC list is that of
     * the strip's device type.
     */
    private void showSettings() {
        int ledCount = device instanceof DeviceCalibrationInfo ? ((DeviceCalibrationInfo) device).getLedCount() : 0;
        new ucPopupSymphonySetting(this, ledCount, device.getWiringType(), device.getWiringOrder(), device.getDeviceType()) {
            @Override
            public void onSettingConfirmed(int lightNumber, SymphonyICTypeItem icType, int rgbSort) {
                if (device instanceof DeviceCalibrationInfo) {
                    ((DeviceCalibrationInfo) device).setLedCount(lightNumber);
                }
                device.setWiringType(icType.icType);
                device.setWiringOrder(rgbSort);
                ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
                devices.add(device);
                sendCommandToDevices(ProtocolCodec.buildSymphonySettingCommand(lightNumber, icType, rgbSort), devices);
                finish();
            }
        }.showPopup(rootView);
    }
}
