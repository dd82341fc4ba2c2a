/*
 * Pops up a full-window picker where a colour wheel or three red, green and blue trim sliders
 * choose a colour, a brightness slider scales it and a second slider sets a warm-white level, then
 * hands the result to the subclass through onColorConfirmed. The wheel listener stores the
 * unscaled pick in baseColor and pushes the scaled colour to the preview and the trim sliders.
 * Trim changes go back through applyColor to the preview and the wheel. The layout must be set
 * before initViews looks up views, and showPopup must run before dismissPopup has a window to
 * close. The buttons and sliders share two listener fields that branch on view id.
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

public abstract class RgbwSelectorPopup extends BasePopup {

    /**
     * Window from the latest showPopup call; it stays null until then, which dismissPopup checks.
     */
    PopupWindow popupWindow;

    HSVColorWheel colorWheel;

    RGBView rgbView;
    /**
     * Progress divided by 100 is the brightness factor applied to baseColor in the wheel listener,
     * in this slider's own listener and on Confirm.
     */
    SeekBar lightSeekBar;
    /**
     * Read only on Confirm, where progress divided by 100 is mapped onto 0 to 255.
     */
    SeekBar warmWhiteSeekBar;
    TextView lightValueText;
    TextView warmWhiteValueText;

    /**
     * The trim bars hold the channels of the current scaled colour, set by the user, by the trim
     * buttons or by syncTrimSeekBars.
     */
    private SeekBar blueSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar redSeekBar;
    private TextView blueValueText;
    private TextView greenValueText;
    private TextView redValueText;

    // Base color that was selected from colour wheel (without brightness)
    int baseColor = 0xFFFFFFFF;

    // Default to showing colour wheel; true when showing colour values
    boolean valuesShown = false;

    /**
     * Called after the popup is dismissed on Confirm, with r, g and b each 0 to 255 and the
     * warm-white level from the second slider.
     */
    public abstract void onColorConfirmed(int r, int g, int b, int warmWhite);

    /**
     * The clickListener and seekBarChangeListener field initialisers run after super(context) and
     * before this body, so initViews attaches non-null listeners.
     */
    public RgbwSelectorPopup(Context context) {
        super(context);
        setContentLayout(R.layout.pop_mode_seletor_rgbw);
        initViews();
    }

    // bind (sub-layout): Brightness Trim
    private void bindBrightnessTrim() {
        // Every trim button shares clickListener, which picks the channel and the direction from
        // the view id.
        getContentView().findViewById(R.id.pop_trim_brightness_btnAugmentR).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnAugmentG).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnAugmentB).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnDecreaseR).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnDecreaseG).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_trim_brightness_btnDecreaseB).setOnClickListener(clickListener);

        redValueText = (TextView) getContentView().findViewById(R.id.pop_trim_brightness_tvR);
        greenValueText = (TextView) getContentView().findViewById(R.id.pop_trim_brightness_tvG);
        blueValueText = (TextView) getContentView().findViewById(R.id.pop_trim_brightness_tvB);

        redSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_trim_brightness_seekBarR);
        greenSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_trim_brightness_seekBarG);
        blueSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_trim_brightness_seekBarB);
        // Same listener as the brightness sliders; onProgressChanged tells them apart by id.
        redSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    // Initialise controls
    private void initViews() {

        // Find references
        colorWheel = (HSVColorWheel) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_hSVColorWheel1);
        rgbView = (RGBView) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_rGBView1);
        lightSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_seekBarLight);
        warmWhiteSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_seekBarLightWarmWhite);
        lightValueText = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_tvLightValue);
        TextView tvLight = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_rgb_tvLight);
        warmWhiteValueText = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_tvLightValueWarmWhite);
        TextView cancelButton = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_btnCancel);
        TextView confirmButton = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_rgbw_btnConfirm);

        // Confirm and cancel buttons
        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Brightness sliders
        lightSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        warmWhiteSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // Colour wheel action
        colorWheel.setListener(new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {

                // Final color adjusted for brightness slider
                int finalColor;

                // Record base colour
                baseColor = color;

                // Apply brightness
                float f = (float) lightSeekBar.getProgress() / 100.0f;
                // Example: with progress 50 the factor is 0.5, and the scaled colour, not
                // baseColor, goes to the preview and the trim sliders.
                finalColor = ColorMath.scaleBrightness(color, f);

                // Update UI
                updateRgbView(finalColor);
                // The trim bars are set from code here, so their listener sees fromUser false and
                // does not call applyColor back into the wheel.
                syncTrimSeekBars(finalColor);
            }
        });

        // Toggle Colour / Values
        LinearLayout mlayout = (LinearLayout) getContentView().findViewById(R.id.ll_color_value);
        ImageView colorSet = (ImageView) getContentView().findViewById(R.id.color_set_switch);
        // The flag is tested before it flips, so true means the values are on screen and the click
        // returns to the wheel. The wheel becomes INVISIBLE rather than GONE, so it keeps its
        // space. The brightness label, slider and value become GONE while the values are shown.
        colorSet.setOnClickListener(v -> {
            if (valuesShown) {
                // Switching to colour
                mlayout.setVisibility(View.INVISIBLE);
                colorWheel.setVisibility(View.VISIBLE);
                colorSet.setImageResource(R.drawable.color_value_set);
                lightSeekBar.setVisibility(View.VISIBLE);
                lightValueText.setVisibility(View.VISIBLE);
                tvLight.setVisibility(View.VISIBLE);
            } else {
                // Switching to values
                mlayout.setVisibility(View.VISIBLE);
                colorWheel.setVisibility(View.INVISIBLE);
                colorSet.setImageResource(R.drawable.color_set);
                lightSeekBar.setVisibility(View.GONE);
                lightValueText.setVisibility(View.GONE);
                tvLight.setVisibility(View.GONE);
            }

            valuesShown = !valuesShown;
        });

        // Values: brightness trim buttons and sliders
        bindBrightnessTrim();
    }

    @Override
    public void dismissPopup() {
        // Reads the field into a local before the null check; does nothing if showPopup has not
        // run yet.
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void showPopup(View rootView) {
        // Each call builds a new window and replaces the field, so dismissPopup closes only the
        // latest one.
        popupWindow = new PopupWindow(getContentView(), -1, -1, true);
        // An alpha of 200 out of 255 darkens whatever lies behind the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(16);
        popupWindow.showAtLocation(rootView, 17, 0, 0);
    }

    // Show the colour in the preview and move the colour wheel to it
    public void applyColor(int rgb) {

        // Apply changes to UI
        updateRgbView(rgb);
        // baseColor is not changed here, so Confirm still scales the wheel's last reported colour
        // by the brightness slider.
        colorWheel.setColor(rgb);
    }

    // Set Trim colour seek bars
    private void syncTrimSeekBars(int rgb) {
        // Setting progress from code reports fromUser false, so onProgressChanged only refreshes
        // the value labels.
        redSeekBar.setProgress(Color.red(rgb));
        greenSeekBar.setProgress(Color.green(rgb));
        blueSeekBar.setProgress(Color.blue(rgb));
    }

    /**
     * Only the three 0 to 255 channels reach the preview; alpha is dropped.
     */
    private void updateRgbView(Integer finalRgb) {
        int r = Color.red(finalRgb);
        int g = Color.green(finalRgb);
        int b = Color.blue(finalRgb);
        rgbView.setRgb(r, g, b);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pop_mode_seletor_rgbw_btnConfirm: {
                    // Confirm rebuilds the colour from baseColor and the current brightness
                    // progress instead of reading the trim sliders.
                    dismissPopup();

                    float f = (float) lightSeekBar.getProgress() / 100.0f;
                    int finalColor = ColorMath.scaleBrightness(baseColor, f);
                    int r = Color.red(finalColor);
                    int g = Color.green(finalColor);
                    int b = Color.blue(finalColor);

                    f = (float) warmWhiteSeekBar.getProgress() / 100.0f;
                    // Example: progress 50 gives 0.5 × 255 = 127.5, which rounds to 128; progress
                    // 100 gives 255.
                    int warmWhite = Math.round(f * 255.0f);

                    onColorConfirmed(r, g, b, warmWhite);
                    break;
                }
                case R.id.pop_mode_seletor_rgbw_btnCancel:
                    dismissPopup();
                    break;
                case R.id.pop_trim_brightness_btnAugmentR:
                    // SeekBar.setProgress clamps to the bar's range, so reading the progress back
                    // yields the clamped channel. The change comes from code with fromUser false,
                    // so applyColor is called here rather than in the listener.
                    redSeekBar.setProgress(redSeekBar.getProgress() + 1);
                    applyColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnAugmentG:
                    greenSeekBar.setProgress(greenSeekBar.getProgress() + 1);
                    applyColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnAugmentB:
                    blueSeekBar.setProgress(blueSeekBar.getProgress() + 1);
                    applyColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnDecreaseR:
                    redSeekBar.setProgress(redSeekBar.getProgress() - 1);
                    applyColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnDecreaseG:
                    greenSeekBar.setProgress(greenSeekBar.getProgress() - 1);
                    applyColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
                case R.id.pop_trim_brightness_btnDecreaseB:
                    blueSeekBar.setProgress(blueSeekBar.getProgress() - 1);
                    applyColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
                    break;
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The trim cases refresh their label on every change, including changes from
                    // code, but update the wheel only for user drags, which stops syncTrimSeekBars
                    // from looping back through applyColor.
                    switch (seekBar.getId()) {
                        case R.id.pop_trim_brightness_seekBarR:
                            redValueText.setText(String.valueOf(progress));
                            // r, g and b are declared in earlier cases but scoped to the whole
                            // switch block, so later cases assign them before reading.
                            int g = greenSeekBar.getProgress();
                            int b = blueSeekBar.getProgress();
                            if (fromUser) applyColor(Color.rgb(progress, g, b));
                            break;
                        case R.id.pop_trim_brightness_seekBarG:
                            greenValueText.setText(String.valueOf(progress));
                            int r = redSeekBar.getProgress();
                            b = blueSeekBar.getProgress();
                            if (fromUser) applyColor(Color.rgb(r, progress, b));
                            break;
                        case R.id.pop_trim_brightness_seekBarB:
                            blueValueText.setText(String.valueOf(progress));
                            r = redSeekBar.getProgress();
                            g = greenSeekBar.getProgress();
                            if (fromUser) applyColor(Color.rgb(r, g, progress));
                            break;
                    }

                    // The brightness and warm-white sliders respond only to user drags, so their
                    // labels are not refreshed when progress is set from code.
                    if (fromUser) {
                        switch (seekBar.getId()) {
                            case R.id.pop_mode_seletor_rgbw_seekBarLight:
                                // Adjust RGB for brightness
                                float f = (float) (progress / 100.0f);
                                // Example: progress 75 applies 0.75 to the unscaled baseColor, so
                                // repeated drags never compound the scaling.
                                int finalColor = ColorMath.scaleBrightness(baseColor, f);

                                // Update on-screen text
                                lightValueText.setText(progress + "%");

                                // Update preview and trim sliders
                                updateRgbView(finalColor);
                                syncTrimSeekBars(finalColor);
                                break;
                            case R.id.pop_mode_seletor_rgbw_seekBarLightWarmWhite:
                                // Only the label changes; the level is read when Confirm is
                                // pressed.
                                warmWhiteValueText.setText(progress + "%");
                                break;
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };
}
