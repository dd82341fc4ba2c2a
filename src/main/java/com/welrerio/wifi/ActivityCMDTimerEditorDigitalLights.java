package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.TimerSaveTask;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Edits one clock timer: the time of day, the week days it repeats on and whether it switches on
 * or off. It gets the whole timer list as "TimerItems" and, under "EditUniID", the uniId of the
 * timer to edit (none adds a timer). Saving writes the list to the devices of the group
 * (DEVICE_TITLE, DEVICE_TYPE, GROUP_DEVICE_MAC) and hands it back as "TimerItems" with RESULT_OK.
 * DigitalLightsFragment opens it with request 1, and so does ActivityCMDTimerList.
 */
public class ActivityCMDTimerEditorDigitalLights extends ActivityCMDBase {
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private RadioGroup actionGroup;
    /**
     * Monday first, as the week-day bits of a timer.
     */
    private final CheckBox[] dayBoxes = new CheckBox[7];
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
        setContentView(R.layout.activity_timer_editor_digital_lights);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hourPicker = findViewById(R.id.a_timer_editor_npHour);
        minutePicker = findViewById(R.id.a_timer_editor_npMinute);
        actionGroup = findViewById(R.id.a_timer_editor_rgAction);
        int[] dayIds = {R.id.a_timer_editor_cbDay1, R.id.a_timer_editor_cbDay2, R.id.a_timer_editor_cbDay3,
                R.id.a_timer_editor_cbDay4, R.id.a_timer_editor_cbDay5, R.id.a_timer_editor_cbDay6, R.id.a_timer_editor_cbDay7};
        for (int i = 0; i < dayIds.length; i++) {
            dayBoxes[i] = findViewById(dayIds[i]);
        }
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        findViewById(R.id.a_timer_editor_btnSave).setOnClickListener(v -> save());

        timers = readTimers(getIntent());
        timer = findTimer(timers, getIntent().getStringExtra("EditUniID"));
        if (timer != null) {
            hourPicker.setValue(timer.getHour());
            minutePicker.setValue(timer.getMinute());
            for (int i = 0; i < dayBoxes.length; i++) {
                dayBoxes[i].setChecked((timer.getWeekDays() & (1 << i)) != 0);
            }
            actionGroup.check(timer.isPowerOn() ? R.id.a_timer_editor_rbOn : R.id.a_timer_editor_rbOff);
        } else {
            actionGroup.check(R.id.a_timer_editor_rbOn);
        }
    }

    /**
     * The list the opener passed, or an empty one.
     */
    @SuppressWarnings("unchecked")
    static ArrayList<TimerDetailItem> readTimers(Intent intent) {
        ArrayList<TimerDetailItem> list = (ArrayList<TimerDetailItem>) intent.getSerializableExtra("TimerItems");
        return list != null ? list : new ArrayList<>();
    }

    /**
     * The timer with this uniId, or null for none or an empty id.
     */
    static TimerDetailItem findTimer(ArrayList<TimerDetailItem> list, String uniId) {
        if (uniId == null || uniId.isEmpty()) {
            return null;
        }
        for (TimerDetailItem item : list) {
            if (uniId.equals(item.uniId)) {
                return item;
            }
        }
        return null;
    }

    private void save() {
        if (timer == null) {
            timer = new TimerDetailItem();
            timer.uniId = UUID.randomUUID().toString();
            timers.add(timer);
        }
        int weekDays = 0;
        for (int i = 0; i < dayBoxes.length; i++) {
            if (dayBoxes[i].isChecked()) {
                weekDays |= 1 << i;
            }
        }
        timer.setEnabled(true);
        timer.setDelay(false);
        timer.setHour(hourPicker.getValue());
        timer.setMinute(minutePicker.getValue());
        timer.setWeekDays(weekDays);
        timer.setPowerOn(actionGroup.getCheckedRadioButtonId() == R.id.a_timer_editor_rbOn);

        showLoadingWithMessage(getString(R.string.txt_Loading));
        sendCommandsAsync(new TimerSaveTask(getLocalDevices(), timers), new TimerSaveTask(getRemoteDevices(), timers), () -> {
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
