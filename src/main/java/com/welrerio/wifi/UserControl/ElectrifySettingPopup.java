/*
 * Shows a popup with up to four channel rows, each a radio group that picks always on, always off
 * or keep. The constructor sets the layout and wires the views, and showPopup opens it full
 * screen. applyElectrifyStates can preselect buttons from a state map. Confirm reads all four
 * groups into a SparseArray keyed 1 to 4, dismisses the popup, and then passes the array to the
 * subclass through onElectrifyConfirmed; cancel only dismisses.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivitySettingSwitch.ElectrifyState;

public abstract class ElectrifySettingPopup extends BasePopup {
    /**
     * Created by showPopup; null until then, which dismissPopup checks for.
     */
    PopupWindow popup;
    /**
     * Only 1 and 2 hide rows; any other value shows all four.
     */
    int channelCount;
    private LinearLayout channelLayout1;
    private LinearLayout channelLayout2;
    private LinearLayout channelLayout3;
    private LinearLayout channelLayout4;

    private RadioGroup channelGroup1;
    private RadioGroup channelGroup2;
    private RadioGroup channelGroup3;
    private RadioGroup channelGroup4;

    public ElectrifySettingPopup(Context context, int channelCount) {
        super(context);
        this.channelCount = channelCount;
        setContentLayout(R.layout.pop_switch_electrify_setting);
        // Must run after setContentLayout, since every lookup goes through getContentView.
        bindViews();
    }

    private void bindViews()
    {
        this.channelLayout1 = (LinearLayout) getContentView().findViewById(R.id.ll_channel1);
        this.channelLayout2 = (LinearLayout) getContentView().findViewById(R.id.ll_channel2);
        this.channelLayout3 = (LinearLayout) getContentView().findViewById(R.id.ll_channel3);
        this.channelLayout4 = (LinearLayout) getContentView().findViewById(R.id.ll_channel4);

        this.channelGroup1 = (RadioGroup) getContentView().findViewById(R.id.rg_channel1);
        this.channelGroup2 = (RadioGroup) getContentView().findViewById(R.id.rg_channel2);
        this.channelGroup3 = (RadioGroup) getContentView().findViewById(R.id.rg_channel3);
        this.channelGroup4 = (RadioGroup) getContentView().findViewById(R.id.rg_channel4);

        // Hidden rows keep their radio groups, and confirm still reads and reports them.
        if (channelCount == 2)
        {
            channelLayout3.setVisibility(View.GONE);
            channelLayout4.setVisibility(View.GONE);
        }

        if (channelCount == 1)
        {
            channelLayout2.setVisibility(View.GONE);
            channelLayout3.setVisibility(View.GONE);
            channelLayout4.setVisibility(View.GONE);
        }

        getContentView().findViewById(R.id.pop_mode_seletor_rgb_btnConfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ElectrifyState STATE_AlWAYS_ON = ElectrifyState.STATE_AlWAYS_ON;
                ElectrifyState STATE_ALWAYS_OFF = ElectrifyState.STATE_ALWAYS_OFF;
                ElectrifyState STATE_KEEP = ElectrifyState.STATE_KEEP;

                // Channel 1 falls back to always on, the other channels to keep
                ElectrifyState State1 = STATE_AlWAYS_ON;
                ElectrifyState State2 = STATE_KEEP;
                ElectrifyState State3 = STATE_KEEP;
                ElectrifyState State4 = STATE_KEEP;

                // getCheckedRadioButtonId returns -1 when nothing is checked; that matches no
                // case, so the default above stays.
                switch (channelGroup1.getCheckedRadioButtonId())
                {
                    case R.id.rb_channel1_on:
                        State1 = STATE_AlWAYS_ON;
                        break;
                    case R.id.rb_channel1_off:
                        State1 = STATE_ALWAYS_OFF;
                        break;
                    case R.id.rb_channel1_keep:
                        State1 = STATE_KEEP;
                        break;
                }

                switch (channelGroup2.getCheckedRadioButtonId())
                {
                    case R.id.rb_channel2_on:
                        State2 = STATE_AlWAYS_ON;
                        break;
                    case R.id.rb_channel2_off:
                        State2 = STATE_ALWAYS_OFF;
                        break;
                    case R.id.rb_channel2_keep:
                        State2 = STATE_KEEP;
                        break;
                }

                switch (channelGroup3.getCheckedRadioButtonId())
                {
                    case R.id.rb_channel3_on:
                        State3 = STATE_AlWAYS_ON;
                        break;
                    case R.id.rb_channel3_off:
                        State3 = STATE_ALWAYS_OFF;
                        break;
                    case R.id.rb_channel3_keep:
                        State3 = STATE_KEEP;
                        break;
                }

                switch (channelGroup4.getCheckedRadioButtonId())
                {
                    case R.id.rb_channel4_on:
                        State4 = STATE_AlWAYS_ON;
                        break;
                    case R.id.rb_channel4_off:
                        State4 = STATE_ALWAYS_OFF;
                        break;
                    case R.id.rb_channel4_keep:
                        State4 = STATE_KEEP;
                        break;
                }

                // Keys are the channel numbers 1 to 4, and all four are always filled, whatever
                // channelCount is.
                SparseArray<ElectrifyState> data = new SparseArray<>();
                data.put(1, State1);
                data.put(2, State2);
                data.put(3, State3);
                data.put(4, State4);

                // The popup is closed before the subclass callback runs.
                dismissPopup();

                onElectrifyConfirmed(data);
            }
        });

        getContentView().findViewById(R.id.pop_mode_seletor_rgb_btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissPopup();
            }
        });
    }

    /**
     * Receives the chosen state for each channel number from 1 to 4.
     */
    public abstract void onElectrifyConfirmed(SparseArray<ElectrifyState> array);

    @Override
    public void dismissPopup() {
        if(this.popup != null){
            this.popup.dismiss();
        }
    }

    @Override
    public void showPopup(View parent) {
        // Width and height of -1 are MATCH_PARENT, so the window covers the screen over a
        // translucent black background; each call builds a new window.
        this.popup = new PopupWindow(this.getContentView(), -1, -1, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        // 16 is SOFT_INPUT_ADJUST_RESIZE, and 17 in the next line is Gravity.CENTER.
        this.popup.setSoftInputMode(16);
        this.popup.showAtLocation(parent, 17, 0, 0);
    }

    public void applyElectrifyStates(SparseArray<ElectrifyState> array)
    {
        // A null map leaves every button as it is.
        if (array == null) return;

        // These maps link each channel number to the id of its on, off and keep button.
        SparseIntArray on = new SparseIntArray();
        on.put(1, R.id.rb_channel1_on);
        on.put(2, R.id.rb_channel2_on);
        on.put(3, R.id.rb_channel3_on);
        on.put(4, R.id.rb_channel4_on);

        SparseIntArray off = new SparseIntArray();
        off.put(1, R.id.rb_channel1_off);
        off.put(2, R.id.rb_channel2_off);
        off.put(3, R.id.rb_channel3_off);
        off.put(4, R.id.rb_channel4_off);

        SparseIntArray keep = new SparseIntArray();
        keep.put(1, R.id.rb_channel1_keep);
        keep.put(2, R.id.rb_channel2_keep);
        keep.put(3, R.id.rb_channel3_keep);
        keep.put(4, R.id.rb_channel4_keep);

        // This local shadows the field, so all four channels are applied even when rows are
        // hidden.
        int channelCount = 4;
        for (int i = 1; i < channelCount + 1; i++)
        {
            // A missing channel gives null and leaves that row untouched; otherwise the button for
            // its state is checked.
            ElectrifyState oneState = array.get(i);
            if (oneState == ElectrifyState.STATE_AlWAYS_ON)
            {
                RadioButton btn = (RadioButton)getContentView().findViewById(on.get(i));
                btn.setChecked(true);
            }
            if (oneState == ElectrifyState.STATE_ALWAYS_OFF)
            {
                RadioButton btn = (RadioButton)getContentView().findViewById(off.get(i));
                btn.setChecked(true);
            }
            if (oneState == ElectrifyState.STATE_KEEP)
            {
                RadioButton btn = (RadioButton)getContentView().findViewById(keep.get(i));
                btn.setChecked(true);
            }
        }
    }
}
