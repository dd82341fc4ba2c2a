/*
 * Edits three percent levels on three bars, wired row by row from parallel id arrays. Mode 1
 * selects the colour titles and shows a preview; any other mode uses the white titles and hides
 * the preview. Every bar change, from the user or from setValues, runs refresh, which rewrites all
 * three labels and, in colour mode, the preview. Confirm closes the popup and reports each bar
 * divided by 100.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.view.RGBView;

/**
 * Three levels in percent for a scene step's white-levels action. In mode 1 (a symphony strip
 * with symphony on) they are its red, green and blue, with a colour preview; in any other mode
 * the warm white, the cool white and the brightness. Confirm reports each as a fraction 0..1.
 */
public abstract class RgbPopup extends BasePopup {
    private final SeekBar[] seekBars = new SeekBar[3];
    private final TextView[] valueTexts = new TextView[3];
    private final RGBView previewView;
    /**
     * Fixed at construction, so the titles and preview visibility never change for this popup.
     */
    private final boolean colorMode;

    public RgbPopup(Context context, int mode) {
        super(context);
        setContentLayout(R.layout.pop_rgb_levels);
        colorMode = mode == 1;
        // The chosen string array needs at least three entries, or the loop below goes out of
        // range.
        String[] titles = context.getResources().getStringArray(colorMode ? R.array.rgb_levels_color_titles : R.array.rgb_levels_white_titles);
        int[] titleIds = {R.id.pop_rgb_levels_tvTitle1, R.id.pop_rgb_levels_tvTitle2, R.id.pop_rgb_levels_tvTitle3};
        int[] seekBarIds = {R.id.pop_rgb_levels_seekBar1, R.id.pop_rgb_levels_seekBar2, R.id.pop_rgb_levels_seekBar3};
        int[] valueIds = {R.id.pop_rgb_levels_tvValue1, R.id.pop_rgb_levels_tvValue2, R.id.pop_rgb_levels_tvValue3};
        // Index i ties title i, bar i and label i together, so the id arrays must stay in the same
        // row order.
        for (int i = 0; i < 3; i++) {
            ((TextView) getContentView().findViewById(titleIds[i])).setText(titles[i]);
            seekBars[i] = getContentView().findViewById(seekBarIds[i]);
            valueTexts[i] = getContentView().findViewById(valueIds[i]);
            // One shared listener serves all three bars, since refresh redraws every row anyway.
            seekBars[i].setOnSeekBarChangeListener(seekBarListener);
        }
        previewView = getContentView().findViewById(R.id.pop_rgb_levels_rGBView);
        previewView.setVisibility(colorMode ? View.VISIBLE : View.GONE);
        getContentView().findViewById(R.id.pop_rgb_levels_btnCancel).setOnClickListener(v -> dismissPopup());
        getContentView().findViewById(R.id.pop_rgb_levels_btnConfirm).setOnClickListener(v -> onConfirmClick());
        // Fills the labels and preview before any bar has moved.
        refresh();
    }

    /**
     * Each level as a fraction 0..1: 50% gives 0.5.
     */
    public abstract void onRgbConfirmed(float r, float g, float b);

    /**
     * The starting levels, each 0..100.
     */
    public void setValues(int first, int second, int third) {
        // Each setProgress that changes a bar already runs refresh; the call after them also
        // covers values equal to the current ones.
        seekBars[0].setProgress(first);
        seekBars[1].setProgress(second);
        seekBars[2].setProgress(third);
        refresh();
    }

    private void onConfirmClick() {
        dismissPopup();
        // A bar at 75 reports 0.75. The popup closes before the callback runs.
        onRgbConfirmed(seekBars[0].getProgress() / 100f, seekBars[1].getProgress() / 100f, seekBars[2].getProgress() / 100f);
    }

    private void refresh() {
        for (int i = 0; i < 3; i++) {
            valueTexts[i].setText(seekBars[i].getProgress() + "%");
        }
        if (colorMode) {
            // Scales percent to 0..255 for the preview: 50 × 2.55 = 127.5, rounded to 128, and 100
            // gives 255.
            previewView.setRgb(Math.round(seekBars[0].getProgress() * 2.55f),
                    Math.round(seekBars[1].getProgress() * 2.55f),
                    Math.round(seekBars[2].getProgress() * 2.55f));
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for changes from the user and from code alike, since it only redraws.
            refresh();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
