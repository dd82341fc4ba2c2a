package com.welrerio.wifi;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceCommand;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.DeviceState;

import java.util.Calendar;
import java.util.Locale;

/**
 * Settings of a digital clock light, opened by DigitalLightsFragment with request 2, the group
 * extras DEVICE_TITLE, DEVICE_TYPE and GROUP_DEVICE_MAC and the light's last state as
 * "Device_State". It shows the light's clock (the state's value1 and value2) and sets it to the
 * phone's time on all devices of the group; the screen then ends with RESULT_OK, after which the
 * fragment reads the state again.
 */
public class ActivitySettingDigitalLights extends ActivityCMDBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_setting_digital_lights);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView clockText = findViewById(R.id.a_setting_digital_lights_tvClock);
        DeviceState state = (DeviceState) getIntent().getSerializableExtra("Device_State");
        // Without a state the clock is not known.
        clockText.setText(state == null ? "--:--" : String.format(Locale.US, "%02d:%02d", state.value1, state.value2));
        findViewById(R.id.a_setting_digital_lights_btnSyncTime).setOnClickListener(v -> syncTime());
    }

    private void syncTime() {
        Calendar cal = Calendar.getInstance();
        byte[] command = ProtocolCodec.buildSyncTimeCommand(cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                ProtocolCodec.toProtocolWeekDay(cal.get(Calendar.DAY_OF_WEEK)), false);
        showLoadingWithMessage(getString(R.string.txt_Loading));
        sendCommandsAsync(new DeviceCommand(getLocalDevices(), command), new DeviceCommand(getRemoteDevices(), command), () -> {
            dismissLoading();
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
