/*
 * Collects the candle settings from four seek bars, a switch and a colour wheel, and reports them
 * in one call on confirm. Each bar's progress starts at 0, so the colour step, mode and seconds
 * add a fixed minimum before being shown or reported. The level is reported as is. One shared
 * listener relabels all four values after any bar moves. The switch shows either the wheel or the
 * level row, and the wheel's last colour is kept in rgbColor for the report.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.view.HSVColorWheel;

/**
 * Candle effect settings for a scene step: the flame's colour step (1..30), its flicker mode
 * (1..3) and the seconds, and either a flame level in percent or, with the colour switch on, a
 * colour picked on the wheel. Confirm reports them with the device's candle type.
 */
public abstract class CandlePopup extends BasePopup {
    /**
     * Offsets from bar progress to the value shown and reported: colour bar progress 4 means
     * colour step 5.
     */
    private static final int MIN_COLOR_STEP = 1;
    private static final int MIN_MODE = 1;
    private static final int MIN_SECONDS = 1;

    private final CandleSupportedType supportedType;
    private final SeekBar colorSeekBar;
    private final SeekBar modeSeekBar;
    private final SeekBar secondsSeekBar;
    private final SeekBar levelSeekBar;
    private final TextView colorValueText;
    private final TextView modeValueText;
    private final TextView secondsValueText;
    private final TextView levelValueText;
    private final View levelLayout;
    private final HSVColorWheel colorWheel;
    private final SwitchCompat rgbSwitch;
    /**
     * Starts as red and the wheel is set to it, so confirming without touching the wheel reports
     * red; every wheel change replaces it, whether or not it came from the user.
     */
    private int rgbColor = Color.RED;

    public CandlePopup(Context context, CandleSupportedType supportedType) {
        super(context);
        this.supportedType = supportedType;
        setContentLayout(R.layout.pop_candle);
        colorSeekBar = getContentView().findViewById(R.id.pop_candle_seekBarColor);
        modeSeekBar = getContentView().findViewById(R.id.pop_candle_seekBarMode);
        secondsSeekBar = getContentView().findViewById(R.id.pop_candle_seekBarSeconds);
        levelSeekBar = getContentView().findViewById(R.id.pop_candle_seekBarLevel);
        colorValueText = getContentView().findViewById(R.id.pop_candle_tvColorValue);
        modeValueText = getContentView().findViewById(R.id.pop_candle_tvModeValue);
        secondsValueText = getContentView().findViewById(R.id.pop_candle_tvSecondsValue);
        levelValueText = getContentView().findViewById(R.id.pop_candle_tvLevelValue);
        levelLayout = getContentView().findViewById(R.id.pop_candle_llLevel);
        colorWheel = getContentView().findViewById(R.id.pop_candle_hSVColorWheel);
        rgbSwitch = getContentView().findViewById(R.id.pop_candle_swRgb);

        // seekBarListener is declared below, but instance field initialisers run before the
        // constructor body, so it is already set here.
        colorSeekBar.setOnSeekBarChangeListener(seekBarListener);
        modeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        secondsSeekBar.setOnSeekBarChangeListener(seekBarListener);
        levelSeekBar.setOnSeekBarChangeListener(seekBarListener);
        colorWheel.setColor(rgbColor);
        colorWheel.setListener((color, fromUser) -> rgbColor = color);
        rgbSwitch.setOnCheckedChangeListener(this::onRgbChecked);
        // The switch listener fires only on changes, so this call matches the wheel and level row
        // to the switch's starting state.
        onRgbChecked(rgbSwitch, rgbSwitch.isChecked());
        getContentView().findViewById(R.id.pop_candle_btnCancel).setOnClickListener(v -> dismissPopup());
        getContentView().findViewById(R.id.pop_candle_btnConfirm).setOnClickListener(v -> onConfirmClick());
        // Fills the value labels before any bar is moved.
        refreshValues();
    }

    /**
     * candleType is the device's CandleSupportedType as its ordinal. color is the colour step
     * 1..30. With rgb true, value is the picked colour as a packed int; otherwise the flame level
     * 0..100.
     */
    public abstract void onCandleConfirmed(int candleType, int seconds, int mode, int color, boolean rgb, int value);

    private void onRgbChecked(CompoundButton button, boolean checked) {
        colorWheel.setVisibility(checked ? View.VISIBLE : View.GONE);
        levelLayout.setVisibility(checked ? View.GONE : View.VISIBLE);
    }

    private void onConfirmClick() {
        // The popup closes first; the views keep their values, so they are read after the dismiss.
        dismissPopup();
        boolean rgb = rgbSwitch.isChecked();
        onCandleConfirmed(supportedType.ordinal(),
                secondsSeekBar.getProgress() + MIN_SECONDS,
                modeSeekBar.getProgress() + MIN_MODE,
                colorSeekBar.getProgress() + MIN_COLOR_STEP,
                rgb,
                rgb ? rgbColor : levelSeekBar.getProgress());
    }

    private void refreshValues() {
        colorValueText.setText(String.valueOf(colorSeekBar.getProgress() + MIN_COLOR_STEP));
        modeValueText.setText(String.valueOf(modeSeekBar.getProgress() + MIN_MODE));
        // Seconds get a unit suffix: progress 2 shows "3s".
        secondsValueText.setText((secondsSeekBar.getProgress() + MIN_SECONDS) + "s");
        levelValueText.setText(levelSeekBar.getProgress() + "%");
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every bar change refreshes all four labels, not only the one that moved.
            refreshValues();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
