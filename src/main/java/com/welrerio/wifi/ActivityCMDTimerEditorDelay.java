package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.SetTimersCommand;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Edits one delay timer of a switch: the wait in hours and minutes, the channel it switches
 * (offered when the switch has more than one) and whether it switches on or off. It gets the
 * timer list as "TimerItems" and under "EditUniID" the uniId of the timer to edit ("" adds one),
 * with the group extras DEVICE_TITLE, DEVICE_TYPE, GROUP_DEVICE_MAC and WIRING_TYPE. Saving
 * writes the list to the devices and ends with RESULT_OK; SwitchDelayFragment opens it with
 * request 2 and then reads the list back from the device.
 */
public class ActivityCMDTimerEditorDelay extends ActivityCMDBase {
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private RadioGroup actionGroup;
    private RadioGroup channelGroup;
    /**
     * The channel buttons, channel 1 first.
     */
    private final int[] channelIds = {R.id.a_timer_editor_rbChannel1, R.id.a_timer_editor_rbChannel2,
            R.id.a_timer_editor_rbChannel3, R.id.a_timer_editor_rbChannel4};
    private int channelCount = 1;
    private ArrayList<TimerDetailItem> timers;
    /**
     * The timer being edited, null for a new one.
     */
    private TimerDetailItem timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_timer_editor_delay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hourPicker = findViewById(R.id.a_timer_editor_npHour);
        minutePicker = findViewById(R.id.a_timer_editor_npMinute);
        actionGroup = findViewById(R.id.a_timer_editor_rgAction);
        channelGroup = findViewById(R.id.a_timer_editor_rgChannel);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        findViewById(R.id.a_timer_editor_btnSave).setOnClickListener(v -> save());

        BaseDeviceInfo device = BaseDeviceInfo.pickPrimary(getDevices());
        if (device instanceof SwitchDeviceInfo) {
            channelCount = ((SwitchDeviceInfo) device).getChannelCount();
        }
        // A one-channel switch is switched as a whole, so no channel is offered.
        findViewById(R.id.a_timer_editor_layoutChannel).setVisibility(channelCount > 1 ? View.VISIBLE : View.GONE);
        for (int i = channelCount; i < channelIds.length; i++) {
            findViewById(channelIds[i]).setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        timers = ActivityCMDTimerEditorDigitalLights.readTimers(intent);
        timer = ActivityCMDTimerEditorDigitalLights.findTimer(timers, intent.getStringExtra("EditUniID"));
        if (timer != null) {
            hourPicker.setValue(timer.getHour());
            minutePicker.setValue(timer.getMinute());
            actionGroup.check(timer.isPowerOn() ? R.id.a_timer_editor_rbOn : R.id.a_timer_editor_rbOff);
            if (timer.getChannel() >= 1 && timer.getChannel() <= channelCount) {
                channelGroup.check(channelIds[timer.getChannel() - 1]);
            }
        } else {
            actionGroup.check(R.id.a_timer_editor_rbOff);
        }
        if (channelGroup.getCheckedRadioButtonId() == View.NO_ID) {
            channelGroup.check(channelIds[0]);
        }
    }

    /**
     * The checked channel from 1, or 0 (the whole switch) when none is offered.
     */
    private int getChannel() {
        if (channelCount <= 1) {
            return 0;
        }
        int checked = channelGroup.getCheckedRadioButtonId();
        for (int i = 0; i < channelIds.length; i++) {
            if (channelIds[i] == checked) {
                return i + 1;
            }
        }
        return 1;
    }

    private void save() {
        if (timer == null) {
            timer = new TimerDetailItem();
            timer.uniId = UUID.randomUUID().toString();
            timers.add(timer);
        }
        timer.setEnabled(true);
        timer.setDelay(true);
        timer.setHour(hourPicker.getValue());
        timer.setMinute(minutePicker.getValue());
        timer.setWeekDays(0);
        timer.setChannel(getChannel());
        timer.setPowerOn(actionGroup.getCheckedRadioButtonId() == R.id.a_timer_editor_rbOn);

        showLoadingWithMessage(getString(R.string.txt_Loading));
        sendCommandsAsync(new SetTimersCommand(getLocalDevices(), timers), new SetTimersCommand(getRemoteDevices(), timers), () -> {
            dismissLoading();
            Intent data = new Intent();
            data.putParcelableArrayListExtra("TimerItems", timers);
            setResult(RESULT_OK, data);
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
