package com.welrerio.wifi.activity.OTA;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.activity.DeviceInfo.OTAActivity;

/**
 * Offers a device's new firmware: its version name ("newVerName") and notes ("updateContent").
 * Upgrading runs the LAN update of OTAActivity with the device ("macAddress"), its module
 * ("ModuleDetailInfo", or, when left out because the module type was rewritten, the device's
 * module under that type) and the time allowed ("TimeOut", seconds); its success closes this
 * screen with RESULT_OK. A device reached over BLE ("isBLE") is not on the LAN, so it is told to
 * be upgraded over Wi-Fi instead.
 */
public class DeviceOtaActivity extends ActivityBase {
    private static final int REQUEST_OTA = 1;

    private BaseDeviceInfo device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ota);
        Intent intent = getIntent();
        String mac = intent.getStringExtra("macAddress");
        device = ConnectionManager.getCurrent() == null ? null : ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
        if (device == null) {
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(device.getName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.a_device_ota_tvVersion)).setText(intent.getStringExtra("newVerName"));
        ((TextView) findViewById(R.id.a_device_ota_tvContent)).setText(intent.getStringExtra("updateContent"));
        View upgradeButton = findViewById(R.id.a_device_ota_btnUpgrade);
        if (intent.getBooleanExtra("isBLE", false)) {
            ((TextView) findViewById(R.id.a_device_ota_tvNote)).setText(R.string.ota_ble_use_wifi);
            upgradeButton.setEnabled(false);
        } else {
            upgradeButton.setOnClickListener(v -> startUpgrade());
        }
    }

    private void startUpgrade() {
        Intent intent = getIntent();
        ModuleDetailInfo module = (ModuleDetailInfo) intent.getSerializableExtra("ModuleDetailInfo");
        if (module == null) {
            module = device.getModuleDetailInfo(device.getModuleType());
        }
        Intent ota = new Intent(this, OTAActivity.class);
        ota.putExtra("ModuleDetailInfo", module);
        ota.putExtra("macAddress", device.getMacAddress());
        ota.putExtra("TimeOut", intent.getIntExtra("TimeOut", 120));
        startActivityForResult(ota, REQUEST_OTA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OTA && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
