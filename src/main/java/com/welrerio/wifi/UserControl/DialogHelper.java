/*
 * Shows two bars for the clock light's brightness and volume in a PopupWindow built from its own
 * layout. One listener serves both bars and tells them apart by identity. It refreshes both
 * percent labels on every change, including calls to setProgress from setInitialValues. Because
 * the callbacks depend on fromUser and on touch release, and setProgress sets neither, setting
 * values in code updates the labels without reporting anything. showAt stores the window so close
 * can dismiss it. Calling close before showAt does nothing.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;

/**
 * Brightness and volume of the digital clock light, each 0..255, shown in percent. A brightness
 * drag reports each step as not final and the release as final; a volume change is reported on
 * release, with the brightness the device keeps.
 */
public abstract class DialogHelper {
    private final View contentView;
    private final SeekBar brightnessSeekBar;
    private final SeekBar volumeSeekBar;
    private final TextView brightnessValueText;
    private final TextView volumeValueText;
    private PopupWindow popupWindow;

    public DialogHelper(Context context) {
        // Inflating against a throwaway FrameLayout without attaching gives the root view layout
        // params from a parent type while leaving it unparented for the PopupWindow.
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_digital_light_setting, new FrameLayout(context), false);
        brightnessSeekBar = contentView.findViewById(R.id.pop_digital_light_setting_seekBarBrightness);
        volumeSeekBar = contentView.findViewById(R.id.pop_digital_light_setting_seekBarVolume);
        brightnessValueText = contentView.findViewById(R.id.pop_digital_light_setting_tvBrightnessValue);
        volumeValueText = contentView.findViewById(R.id.pop_digital_light_setting_tvVolumeValue);
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        contentView.findViewById(R.id.pop_digital_light_setting_btnClose).setOnClickListener(v -> close());
        // Fills the labels at once, since the listener only runs when a bar changes.
        refreshValues();
    }

    /**
     * value 0..255; isFinal is true once the user lets go of the bar.
     */
    public abstract void onBrightnessChanged(int value, boolean isFinal);

    /**
     * Both 0..255.
     */
    public abstract void onModeArgChanged(int brightness, int volume);

    /**
     * Both 0..255; the listeners are not called.
     */
    public void setInitialValues(int brightness, int volume) {
        brightnessSeekBar.setProgress(brightness);
        volumeSeekBar.setProgress(volume);
        refreshValues();
    }

    public void showAt(View parent) {
        popupWindow = BasePopup.showCentered(contentView, parent);
    }

    private void close() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void refreshValues() {
        // Converts 0..255 to a rounded percent: 128 gives 128 × 100 / 255 ≈ 50.2, shown as 50%,
        // and 255 gives 100%.
        brightnessValueText.setText(Math.round(brightnessSeekBar.getProgress() * 100f / 255f) + "%");
        volumeValueText.setText(Math.round(volumeSeekBar.getProgress() * 100f / 255f) + "%");
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            refreshValues();
            // Only brightness is reported while dragging; a volume drag only updates its label
            // until release.
            if (fromUser && seekBar == brightnessSeekBar) {
                onBrightnessChanged(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, brightness is sent as final. Volume goes out with the current brightness
            // beside it, so the other side gets both values together.
            if (seekBar == brightnessSeekBar) {
                onBrightnessChanged(seekBar.getProgress(), true);
            } else {
                onModeArgChanged(brightnessSeekBar.getProgress(), seekBar.getProgress());
            }
        }
    };
}
