/*
 * Lets the user pick a warm/cool white mix and a light level in a dimmed full-screen popup,
 * previews the mix as a colour, and reports the result as two 0..255 channel values. The
 * temperature view's listener turns its position and the current light level into warm and cool
 * values, updates the label and preview, and stores the cool share in ratio. Confirm later
 * rebuilds the channels from that stored ratio and the light level at that moment, so ratio is the
 * state linking the two steps.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import common.util.color.ColorMath;

import com.PIX01.blev2.R;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.CCTTemperatureView;

public abstract class CctPopup extends BasePopup {
    private static final String TAG = "t0";

    private PopupWindow popupWindow;

    private CCTTemperatureView temperatureView;
    private TextView temperatureValueText;
    private TextView lightValueText;
    private SeekBar lightSeekBar;
    private BorderTextView previewView;

    /**
     * Cool share of the mix, 0..1. It starts at an even split so Confirm works before the
     * temperature view is touched; for example, light 100 gives warm = cool = round(127.5) = 128.
     */
    private float ratio = 0.5f;

    public CctPopup(Context context)
    {
        super(context);
        setContentLayout(R.layout.pop_mode_seletor_cct);
        bindViews();
    }

    private void bindViews()
    {
        temperatureView = (CCTTemperatureView) getContentView().findViewById(R.id.pop_mode_seletor_cct_colorTemperatureView1);
        previewView = (BorderTextView) getContentView().findViewById(R.id.pop_mode_seletor_cct_previewColor);
        lightSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_mode_seletor_cct_seekBarLight);
        lightValueText = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_cct_tvLightValue);
        temperatureValueText = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_cct_tvTemperatureValue);

        // Matches the starting ratio of 0.5; this label is only rewritten by the temperature
        // listener.
        temperatureValueText.setText("W:50% C:50%");

        TextView btnCancel = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_cct_btnCancel);
        TextView btnConfirm = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_cct_btnConfirm);

        btnConfirm.setOnClickListener(buttonListener);
        btnCancel.setOnClickListener(buttonListener);

        lightSeekBar.setOnSeekBarChangeListener(lightListener);

        temperatureView.setOnTemperatureListener(new CCTTemperatureView.TemperatureListener() {
            @Override
            public void onTemperatureChanged(float temperature, boolean fromUser) {
                Log.i(TAG, "onProgressChanged: " + temperature);
                int warm = 0;
                int cool = 0;
                // Light seek bar progress is read as a percentage and scaled to 0..1.
                float light = lightSeekBar.getProgress() / 100f;
                // At zero light both channels are 0 and the division below would be 0/0, so ratio
                // falls back to the raw temperature instead.
                if (light > 0) {
                    // Example: temperature 0.3 and light 0.8 give warm = round(0.7 * 0.8 * 255) =
                    // 143 and cool = round(0.3 * 0.8 * 255) = 61, so ratio = 61 / 204, about 0.30.
                    warm = Math.round(((1 - temperature) * light) * 255);
                    cool = Math.round((temperature * light) * 255);
                    // cool share after rounding both channels
                    ratio = ((float) cool) * 1f / (warm + cool);
                } else {
                    ratio = temperature;
                }
                // Each channel is shown as a percentage of 255: the example above reads "W:56%
                // C:24%", and zero light reads "W:0% C:0%".
                final String tempText = "W:" + Math.round(((float) warm) / 255f * 100)
                        + "% C:" + Math.round(((float) cool) / 255f * 100) + "%";
                temperatureValueText.setText(tempText);
                // map the ratio onto 2800K..6500K for the preview colour
                int color = ColorMath.colorFromTemperature((int) ColorMath.mapRange(0, 1, 2800, 6500, ratio));
                previewView.setBackgroundColor(color);
            }
        });
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_cct_btnConfirm) {
                dismissPopup();
                // Channels are recomputed from ratio and the current light level, so moving the
                // light bar after the temperature view still changes the result.
                float light = lightSeekBar.getProgress() / 100f;
                int warm = Math.round(((1 - ratio) * light) * 255);
                int cool = Math.round((ratio * light) * 255);
                onCctConfirmed(warm, cool);
            } else if (v.getId() == R.id.pop_mode_seletor_cct_btnCancel) {
                dismissPopup();
            }
        }
    };
    SeekBar.OnSeekBarChangeListener lightListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only this label changes here; ratio, the temperature label and the preview keep the
            // values from the last temperature change.
            lightValueText.setText(i + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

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
    public abstract void onCctConfirmed(int warm, int cool);
}
