/*
 * The screen reads the channel count from the group's primary device, and that count limits how
 * many channels the popup and the summary text cover. A confirmed choice is mapped to one protocol
 * value per channel, sent as a single command, and only then stored and written to the summary.
 * The stored states are handed back to the popup each time it opens, so it starts from what was
 * last sent.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceCommand;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.UserControl.ElectrifySettingPopup;

/**
 * Settings of a multi-channel switch, opened from ActivityTabForSwitch's menu with the extras
 * GROUP_DEVICE_MAC, DEVICE_TYPE and DEVICE_TITLE: the state each channel takes when the switch
 * gets power, chosen in ElectrifySettingPopup and sent to all devices of the group
 * (ProtocolCodec.buildPowerOnStatesCommand).
 */
public class ActivitySettingSwitch extends ActivityCMDBase {

    /**
     * What a channel does when the switch gets power.
     */
    public enum ElectrifyState {
        /**
         * This name keeps its spelling, and toProtocol and describe compare against it as written.
         */
        STATE_AlWAYS_ON,
        STATE_ALWAYS_OFF,
        /**
         * The state the channel had before the power went.
         */
        STATE_KEEP,
    }

    private View rootLayout;
    private TextView electrifyText;
    /**
     * This value is used when the primary device is not a SwitchDeviceInfo.
     */
    private int channelCount = 1;
    /**
     * The states last sent, by channel 1 to 4; null until the first save.
     */
    private SparseArray<ElectrifyState> electrifyStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_setting_switch);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rootLayout = findViewById(R.id.root_layout);
        electrifyText = findViewById(R.id.a_setting_switch_tvElectrify);
        BaseDeviceInfo device = BaseDeviceInfo.pickPrimary(getDevices());
        if (device instanceof SwitchDeviceInfo) {
            channelCount = ((SwitchDeviceInfo) device).getChannelCount();
        }
        findViewById(R.id.a_setting_switch_btnElectrify).setOnClickListener(v -> showElectrifyPopup());
    }

    private void showElectrifyPopup() {
        ElectrifySettingPopup popup = new ElectrifySettingPopup(this, channelCount) {
            @Override
            public void onElectrifyConfirmed(SparseArray<ElectrifyState> array) {
                saveElectrifyStates(array);
            }
        };
        // The popup starts from the states last sent. Before the first save this is null.
        popup.applyElectrifyStates(electrifyStates);
        popup.showPopup(rootLayout);
    }

    private void saveElectrifyStates(SparseArray<ElectrifyState> states) {
        // Four values are always sent. For a channel the popup did not fill, SparseArray.get
        // returns null, and toProtocol sends it as 0, the same as STATE_KEEP.
        byte[] command = ProtocolCodec.buildPowerOnStatesCommand(toProtocol(states.get(1)), toProtocol(states.get(2)),
                toProtocol(states.get(3)), toProtocol(states.get(4)));
        showLoadingWithMessage(getString(R.string.txt_Loading));
        sendCommandsAsync(new DeviceCommand(getLocalDevices(), command), new DeviceCommand(getRemoteDevices(), command), () -> {
            dismissLoading();
            // The states are stored and shown only in the completion callback, so the summary and
            // the next popup reflect what was sent.
            electrifyStates = states;
            electrifyText.setText(describe(states));
        });
    }

    /**
     * STATE_AlWAYS_ON gives 0x23 and STATE_ALWAYS_OFF gives 0x24. STATE_KEEP and null both fall
     * through to 0.
     */
    private static int toProtocol(ElectrifyState state) {
        if (state == ElectrifyState.STATE_AlWAYS_ON) {
            return 0x23;
        }
        if (state == ElectrifyState.STATE_ALWAYS_OFF) {
            return 0x24;
        }
        return 0;
    }

    /**
     * The states of the switch's channels, one line each.
     */
    private String describe(SparseArray<ElectrifyState> states) {
        int[] channelNames = {R.string.ui_channel_1, R.string.ui_channel_2, R.string.ui_channel_3, R.string.ui_channel_4};
        StringBuilder text = new StringBuilder();
        // Only channels 1 to channelCount are listed, each naming itself through
        // channelNames[channel - 1]. For example, with 2 channels and only channel 1 set to
        // STATE_AlWAYS_ON, the text is the ui_channel_1 line with ui_on, then the ui_channel_2
        // line with ui_keep.
        for (int channel = 1; channel <= channelCount; channel++) {
            ElectrifyState state = states.get(channel);
            // A missing (null) state is shown as ui_keep, matching the 0 that toProtocol sends for
            // it.
            int stateName = state == ElectrifyState.STATE_AlWAYS_ON ? R.string.ui_on
                    : state == ElectrifyState.STATE_ALWAYS_OFF ? R.string.ui_off : R.string.ui_keep;
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(channelNames[channel - 1])).append(": ").append(getString(stateName));
        }
        return text.toString();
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
