/*
 * Pops up a wheel that sets a brightness, previews it as a tinted label with a percentage, and on
 * Confirm passes the last value to the subclass through applyBrightness. In this class only the
 * wheel listener writes the brightness field, which starts at 1.0 to match the starting angle of
 * 180. Cancel dismisses without a callback.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import common.util.color.ColorMath;

import com.PIX01.blev2.R;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.HSVBrightnessWheel;

public abstract class WarmSelectorPopup extends BasePopup {

    float brightness = 1.0f;
    BorderTextView previewText;
    TextView lightValueText;
    private HSVBrightnessWheel brightnessWheel;
    private PopupWindow popupWindow;

    public abstract void applyBrightness(float f);

    public WarmSelectorPopup(Context context) {
        super(context);
        setContentLayout(R.layout.pop_mode_seletor_warm);
        bindViews();
    }

    // Initialise controls
    private void bindViews() {

        // Find references
        brightnessWheel = (HSVBrightnessWheel) getContentView().findViewById(R.id.pop_mode_seletor_warm_hSVCoolColor);
        previewText = (BorderTextView) getContentView().findViewById(R.id.pop_mode_seletor_warm_tvColorPrivew);
        lightValueText = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_warm_tvLightValue);
        TextView cancelButton = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_warm_btnCancel);
        TextView confirmButton = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_warm_btnConfirm);

        // Confirm and Cancel buttons
        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Brightness slider
        brightnessWheel.setAngle(180);
        brightnessWheel.setListener(new HSVBrightnessWheel.OnAngleChangedListener() {
            @Override
            public void onAngleChanged(int rawAngle, boolean fromUser) {

                // Final brightness after adjusting
                float f;

                // Convert angle to brightness
                int angle = rawAngle;
                // Folds angles above 180 back down so both halves of the wheel match: 270 becomes
                // 90, giving 0.5, while 180 gives 1.0 and 0 gives 0.
                if (angle > 180) angle = 180 - (angle - 180);
                f = (float) angle / 180.0f;

                // Commit change in brightness
                brightness = f;

                // Apply brightness to warm white color
                int finalColor = ColorMath.scaleBrightness(0xFFFFFF00, f);

                // Update controls
                previewText.setBackgroundColor(finalColor);
                // The cast truncates, so angle 1 gives about 0.0056 and shows 0%.
                lightValueText.setText(String.valueOf((int) (brightness * 100.0f)) + "%");
            }
        });
    }

    @Override
    public void dismissPopup() {
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void showPopup(View rootView) {
        // Each call replaces the stored window, so dismissPopup closes only the latest one.
        popupWindow = new PopupWindow(getContentView(), -1, -1, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(16);
        popupWindow.showAtLocation(rootView, 17, 0, 0);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_warm_btnConfirm) {
                dismissPopup();
                // Dismisses first, then passes the most recent wheel brightness, or 1.0 if the
                // wheel never reported a change.
                applyBrightness(brightness);
            } else if (v.getId() == R.id.pop_mode_seletor_warm_btnCancel) {
                dismissPopup();
            }
        }
    };
}
