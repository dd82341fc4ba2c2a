package com.welrerio.wifi.activity.DeviceSetup;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Device.BaseDeviceInfo;

/**
 * Tells how to reset a device that did not join the router, so that it can be added again. The
 * device comes as the "BaseDeviceInfo" extra and is named in the text; the button closes the
 * screen.
 */
public class DeviceResetActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_reset);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        BaseDeviceInfo deviceInfo = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        String name = deviceInfo != null ? deviceInfo.getName() : "";
        TextView tipsText = findViewById(R.id.tv_reset_tips);
        tipsText.setText(getString(R.string.device_reset_tips).replace("{%@}", name));
        findViewById(R.id.btn_reset_done).setOnClickListener(v -> finish());
    }
}
