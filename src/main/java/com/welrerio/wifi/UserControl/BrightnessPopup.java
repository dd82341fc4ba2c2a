/*
 * Shows a full-screen, dimmed popup with one seek bar for brightness and Cancel/Confirm buttons,
 * and hands the chosen value to a subclass. The constructor inflates the layout through
 * setContentLayout and then binds views, so the content view exists before any findViewById call.
 * Moving the seek bar only updates the percentage label. Confirm closes the window and passes the
 * seek bar progress to onBrightnessConfirmed, while Cancel just closes it.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;

public abstract class BrightnessPopup extends BasePopup {
    PopupWindow popupWindow;

    SeekBar brightnessSeekBar;
    TextView valueText;


    public BrightnessPopup(Context context)
    {
        super(context);
        setContentLayout(R.layout.pop_mode_seletor_brightness);
        bindViews();
    }

    private void bindViews()
    {
        brightnessSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_mode_seletor_brightness_seekBarLight);
        valueText = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_brightness_tvLightValue);

        TextView btnCancel = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_brightness_btnCancel);
        TextView btnConfirm = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_brightness_btnConfirm);

        btnConfirm.setOnClickListener(buttonListener);
        btnCancel.setOnClickListener(buttonListener);

        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }
    /**
     * Both buttons share this listener and are told apart by view id. Either one closes the window
     * first, and only Confirm reports a value.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_brightness_btnConfirm)
            {
                dismissPopup();
                // The raw seek bar progress is passed on unconverted, not the rounded percentage
                // shown in valueText.
                onBrightnessConfirmed(brightnessSeekBar.getProgress());
            }
            else if (v.getId() == R.id.pop_mode_seletor_brightness_btnCancel)
            {
                dismissPopup();
            }
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // seek bar runs 0..255, shown as a percentage
            int progress = Math.round(i * 100f / 255f);
            valueText.setText(String.valueOf(progress) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * A no-op until showPopup() has created the window.
     */
    @Override
    public void dismissPopup()
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
    }
    /**
     * Every call replaces popupWindow, so dismissPopup() only closes the most recent window.
     */
    @Override
    public  void showPopup(View view)
    {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0xc8, 0x00, 0x00, 0x00)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
    /**
     * Receives the seek bar progress at the moment Confirm is pressed; subclasses decide what to
     * do with it.
     */
    public abstract void onBrightnessConfirmed(int percent);
}
