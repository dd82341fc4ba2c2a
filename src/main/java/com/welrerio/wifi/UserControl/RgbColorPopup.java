/*
 * Full-screen color picker that reports a red, green and blue triple to the subclass through
 * onColorConfirm. The hue wheel stores an unscaled currentColor, and the brightness slider scales
 * it for the preview and the three trim bars. The trim bars and their step buttons call setColor,
 * which pushes their color back into the wheel, the preview and the brightness slider. Most
 * recomputation runs only for user input, so programmatic setProgress calls refresh labels without
 * looping back. An icon swaps the wheel for the numeric trim panel and back.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import common.util.color.ColorMath;

import com.PIX01.blev2.R;
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;

public abstract class RgbColorPopup extends BasePopup {
    HSVColorWheel colorWheel;
    RGBView rgbView;
    SeekBar lightSeekBar;
    TextView lightValueText;

    /**
     * Set by showPopup and used by dismissPopup. It is null until the popup is first shown, and
     * dismissPopup then does nothing.
     */
    PopupWindow popupWindow;

    /**
     * True while the numeric trim panel is shown in place of the wheel; the switch icon flips it.
     */
    boolean colorPanelVisible = false;
    /**
     * Whether the brightness controls may be shown. The switch icon checks it before making them
     * visible again.
     */
    private boolean lightShown = true;
    /**
     * Holds the wheel color with no brightness applied. Brightness from lightSeekBar is applied
     * only when previewing and confirming.
     */
    int currentColor = Color.WHITE;//默认白色
    //red=255,green=255,blue=255 rgb白色
    //red=0,green=0,blue=0 rgb黑色
    private TextView redText;
    private TextView greenText;
    private TextView blueText;
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int listenerColor;
            float brightness;
            switch (v.getId()) {
                case R.id.pop_mode_seletor_rgb_btnCancel:
                    dismissPopup();
                    break;
                case R.id.pop_mode_seletor_rgb_btnConfirm:
                    dismissPopup();
                    // Brightness is the slider progress as a fraction: progress 75 gives 0.75,
                    // which applyBrightness uses on currentColor before the result is split into
                    // channels.
                    brightness = lightSeekBar.getProgress() / 100.0F;
                    listenerColor = ColorMath.applyBrightness(currentColor, brightness);
                    int r = Color.red(listenerColor);
                    int g = Color.green(listenerColor);
                    int b = Color.blue(listenerColor);
                    onColorConfirm(r, g, b);
                    break;
                case R.id.pop_trim_brightness_btnAugmentR:
                    // setProgress stays within the bar's range, so a step at either end changes
                    // nothing. The listener sees fromUser false and only updates the label, and
                    // setColor then pushes all three trim values into the preview, the wheel and
                    // the brightness slider.
                    redSeekBar.setProgress(redSeekBar.getProgress() + 1);
                    setColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnAugmentG:
                    greenSeekBar.setProgress(greenSeekBar.getProgress() + 1);
                    setColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnAugmentB:
                    blueSeekBar.setProgress(blueSeekBar.getProgress() + 1);
                    setColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnDecreaseR:
                    redSeekBar.setProgress(redSeekBar.getProgress() - 1);
                    setColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnDecreaseG:
                    greenSeekBar.setProgress(greenSeekBar.getProgress() - 1);
                    setColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnDecreaseB:
                    blueSeekBar.setProgress(blueSeekBar.getProgress() - 1);
                    setColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
            }

        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int color;
            // Only a user drag of the brightness slider recomputes the color. The programmatic
            // setProgress in setColor arrives with fromUser false and is skipped, so the two never
            // call each other. Example: progress 40 gives factor 0.4 and the label 40%.
            if (fromUser && seekBar.getId() == R.id.pop_mode_seletor_rgb_seekBarLight) {
                color = ColorMath.applyBrightness(currentColor, progress / 100.0F);
                lightValueText.setText(progress + "%");
                setPreviewColor(color);
                setTrimProgress(color);
            }

            // The trim labels always follow their bar, but the color is rebuilt only for user
            // drags. setTrimProgress moves these bars in code, so it refreshes the labels without
            // calling setColor again.
            switch (seekBar.getId()) {
                case R.id.pop_trim_brightness_seekBarB:
                    blueText.setText(String.valueOf(progress));
                    if (fromUser) {
                        // Here the local color holds another channel's progress, not a packed
                        // color.
                        color = redSeekBar.getProgress();
                        int g = greenSeekBar.getProgress();
                        setColor(Color.rgb(color, g, progress));
                    }
                    break;
                case R.id.pop_trim_brightness_seekBarG:
                    greenText.setText(String.valueOf(progress));
                    if (fromUser) {
                        color = redSeekBar.getProgress();
                        int b = blueSeekBar.getProgress();
                        setColor(Color.rgb(color, progress, b));
                    }
                    break;
                case R.id.pop_trim_brightness_seekBarR:
                    redText.setText(String.valueOf(progress));
                    if (fromUser) {
                        color = greenSeekBar.getProgress();
                        int b = blueSeekBar.getProgress();
                        setColor(Color.rgb(progress, color, b));
                    }
                    break;
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Same as passing showLight as true.
     */
    public RgbColorPopup(Context context) {
        super(context);
        this.setContentLayout(R.layout.pop_mode_seletor_rgb);
        initViews(true);
    }

    public RgbColorPopup(Context context, boolean showLight) {
        super(context);
        this.setContentLayout(R.layout.pop_mode_seletor_rgb);
        initViews(showLight);
    }

    /**
     * Receives the red, green and blue of the confirmed color after brightness is applied, each
     * from 0 to 255.
     */
    public abstract void onColorConfirm(int i, int j, int k);

    private void initViews(boolean showLightSeekBar) {
        colorWheel = getContentView().findViewById(R.id.pop_mode_seletor_rgb_hSVColorWheel1);
        rgbView = getContentView().findViewById(R.id.pop_mode_seletor_rgb_rGBView1);
        lightSeekBar = getContentView().findViewById(R.id.pop_mode_seletor_rgb_seekBarLight);
        lightValueText = getContentView().findViewById(R.id.pop_mode_seletor_rgb_tvLightValue);
        TextView lightTitleText = getContentView().findViewById(R.id.pop_mode_seletor_rgb_tvLight);
        TextView btnCancel = getContentView().findViewById(R.id.pop_mode_seletor_rgb_btnCancel);
        TextView btnConfirm = getContentView().findViewById(R.id.pop_mode_seletor_rgb_btnConfirm);
        // Both buttons share clickListener, which tells them apart by view id.
        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        lightSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // The wheel sets the unscaled currentColor, then previews and moves the trim bars to that
        // color with the current brightness applied. The fromUser flag is not used here.
        colorWheel.setListener(new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                currentColor = color;
                int colorValue = ColorMath.applyBrightness(color, (float) lightSeekBar.getProgress() / 100.0F);
                setPreviewColor(colorValue);
                setTrimProgress(colorValue);
            }
        });

        // Remembered so the panel switch below does not bring back controls that were hidden here.
        lightShown = showLightSeekBar;
        if (!showLightSeekBar) {
            lightSeekBar.setVisibility(View.GONE);
            lightValueText.setVisibility(View.GONE);
            lightTitleText.setVisibility(View.GONE);
        }

        LinearLayout colorValueLayout = getContentView().findViewById(R.id.ll_color_value);
        ImageView colorSwitchIcon = getContentView().findViewById(R.id.color_set_switch);
        // Switches between the wheel and the numeric trim panel. The hidden one of the pair is set
        // INVISIBLE and keeps its space. The brightness controls are GONE in numeric mode and
        // VISIBLE again with the wheel, unless the constructor or setLightVisibility hid them.
        colorSwitchIcon.setOnClickListener(v -> {
            if (colorPanelVisible) {
                colorValueLayout.setVisibility(View.INVISIBLE);
                colorWheel.setVisibility(View.VISIBLE);
                colorSwitchIcon.setImageResource(R.drawable.color_value_set);
                if (lightShown) {
                    lightSeekBar.setVisibility(View.VISIBLE);
                    lightValueText.setVisibility(View.VISIBLE);
                    lightTitleText.setVisibility(View.VISIBLE);
                }
            } else {
                colorValueLayout.setVisibility(View.VISIBLE);
                colorWheel.setVisibility(View.INVISIBLE);
                colorSwitchIcon.setImageResource(R.drawable.color_set);
                lightSeekBar.setVisibility(View.GONE);
                lightValueText.setVisibility(View.GONE);
                lightTitleText.setVisibility(View.GONE);
            }
            colorPanelVisible = !colorPanelVisible;
        });

        // The trim fields stay null until this runs, so it must come before any path that uses
        // them, such as setTrimProgress.
        bindTrimListeners();
    }

    private void bindTrimListeners() {
        // The six step buttons reuse clickListener. The three trim bars share seekBarListener with
        // the brightness slider, which tells them apart by view id.
        getContentView().findViewById(R.id.pop_trim_brightness_btnAugmentR).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnAugmentG).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnAugmentB).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnDecreaseR).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnDecreaseG).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnDecreaseB).setOnClickListener(clickListener);
        redText = getContentView().findViewById(R.id.pop_trim_brightness_tvR);
        greenText = getContentView().findViewById(R.id.pop_trim_brightness_tvG);
        blueText = getContentView().findViewById(R.id.pop_trim_brightness_tvB);
        redSeekBar = getContentView().findViewById(R.id.pop_trim_brightness_seekBarR);
        greenSeekBar = getContentView().findViewById(R.id.pop_trim_brightness_seekBarG);
        blueSeekBar = getContentView().findViewById(R.id.pop_trim_brightness_seekBarB);
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * These are programmatic updates, so seekBarListener gets fromUser false and only refreshes
     * the R, G and B labels.
     */
    private void setTrimProgress(int color) {
        redSeekBar.setProgress(Color.red(color));
        greenSeekBar.setProgress(Color.green(color));
        blueSeekBar.setProgress(Color.blue(color));
    }

    /**
     * Sends only the channels to the preview view; alpha is not used.
     */
    private void setPreviewColor(Integer color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        rgbView.setRgb(red, green, blue);
    }

    @Override
    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

    }

    @Override
    public void showPopup(View parent) {
        // A new window is built on every show and kept in popupWindow so dismissPopup can close
        // it. It has a translucent black background (alpha 200) and accepts touches outside it.
        popupWindow = new PopupWindow(this.getContentView(), -1, -1, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(16);
        popupWindow.showAtLocation(parent, 17, 0, 0);
    }

    public void setLightVisibility(int visibility) {
        // lightShown is true only for VISIBLE, so INVISIBLE and GONE both stop the panel switch
        // from showing the controls again. Unlike the switch, this applies at once, even while the
        // numeric panel is up.
        lightShown = visibility == View.VISIBLE;
        lightSeekBar.setVisibility(visibility);
        lightValueText.setVisibility(visibility);
        getContentView().findViewById(R.id.pop_mode_seletor_rgb_tvLight).setVisibility(visibility);
    }

    /**
     * Used by outside callers and by the trim controls. The color becomes the new unscaled
     * currentColor, and the brightness slider moves to its brightness. That setProgress is not
     * from the user, so the slider listener does not rescale anything.
     */
    public void setColor(int color) {
        setPreviewColor(color);
        colorWheel.setColor(color);
        currentColor = color;
        // A color of 0 skips the brightness lookup and shows full brightness, 100%.
        if (color == 0) {
            lightSeekBar.setProgress(100);
            lightValueText.setText("100%");
        } else {
            // getBrightness is treated as a fraction and rounded to a percent: 0.5 gives progress
            // 50 and the label 50%.
            float hsv = ColorMath.getBrightness(color);
            lightSeekBar.setProgress(Math.round(hsv * 100.0F));
            lightValueText.setText(Math.round(hsv * 100.0F) + "%");
        }

    }
}
