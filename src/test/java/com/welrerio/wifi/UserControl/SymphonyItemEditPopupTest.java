/*
 * Drives the symphony step popup over a bare activity and a fresh step, with an anonymous subclass
 * that records each confirmed step. It picks the first effect from the picker dialog, sets the
 * foreground and background colours through the colour popup and sets the speed on its seek bar.
 * It then reads the preview strip by drawing it into a bitmap and sampling one point per pixel.
 * One frame later the strip must be the same list shifted right by one place, and confirming must
 * hand back the same step object holding every picked value.
 */
package com.welrerio.wifi.UserControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Data.model.SymphonyStep;
import com.welrerio.wifi.activity.NewSymphony.view.StripView;
import com.welrerio.wifi.activity.NewSymphony.view.effect.EffectBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The symphony step editor as a scene screen would open it: an effect, its colours and a speed
 * picked through its views, the preview strip running, the step confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymphonyItemEditPopupTest {

    @Test
    public void aStepTakesTheEffectColoursAndSpeedPickedWhileItsPreviewRuns() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SymphonyStep step = new SymphonyStep(false);
        List<SymphonyStep> confirmed = new ArrayList<>();
        // Only a confirm is recorded; cancel and preview do nothing, so the single recorded entry
        // can only come from the confirm button.
        SymphonyItemEditPopup popup = new SymphonyItemEditPopup(host, step, null) {
            @Override
            public void onCancelEdit(SymphonyStep step) {
            }

            @Override
            public void onConfirmEdit(SymphonyStep step) {
                confirmed.add(step);
            }

            @Override
            public void onPreviewEdit(SymphonyStep step) {
            }
        };
        popup.showPopup(host.getWindow().getDecorView());
        View view = popup.getContentView();
        // The effect button opens an AlertDialog, read back through
        // ShadowAlertDialog.getLatestAlertDialog.
        view.findViewById(R.id.pop_symphony_item_edit_layoutBtnEffect).performClick();
        ListView effects = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.d_single_item_picker_ListView);
        // List position 0 is stored as effect index 1, as the check after confirming shows.
        effects.performItemClick(null, 0, 0); // effect 1, a running light
        pick(view, R.id.pop_symphony_item_edit_layoutForegroundAction, 255, 0, 0);
        pick(view, R.id.pop_symphony_item_edit_layoutBackgroundAction, 0, 255, 0);
        ((SeekBar) view.findViewById(R.id.pop_symphony_item_edit_seekBarSpeed)).setProgress(60);

        shadowOf(Looper.getMainLooper()).idle(); // the popup's window lays out
        StripView strip = view.findViewById(R.id.sv);
        List<Integer> before = pixels(strip);
        // The foreground colour is the single lit pixel and the background fills all the others,
        // so red must appear once and green must appear PIXELS - 1 times.
        assertEquals(1, Collections.frequency(before, Color.RED));
        assertEquals(EffectBase.PIXELS - 1, Collections.frequency(before, Color.GREEN));
        // Advancing the main looper clock by exactly FRAME_MS lets one animation frame run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EffectBase.FRAME_MS));
        Collections.rotate(before, 1); // the light moved one pixel to the right
        assertEquals(before, pixels(strip));

        view.findViewById(R.id.pop_symphony_item_edit_btnConfirm).performClick();
        // assertSame shows that the popup edits the step it was given rather than a copy.
        assertSame(step, confirmed.get(0));
        assertEquals(1, step.getEffectIndex());
        assertEquals(60, step.getSpeed());
        assertEquals(Color.RED, step.getForegroundColor());
        assertEquals(Color.GREEN, step.getBackgroundColor());
    }

    /** Opens the colour picker, drags its red, green and blue bars to the values and confirms. */
    private static void pick(View popup, int action, int... rgb) {
        popup.findViewById(action).performClick();
        // The colour picker opens as a PopupWindow, not a dialog, so it is found as the latest
        // popup the application shadow saw.
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] bars = {R.id.pop_trim_brightness_seekBarR, R.id.pop_trim_brightness_seekBarG, R.id.pop_trim_brightness_seekBarB};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = picker.findViewById(bars[i]);
            bar.setProgress(rgb[i]);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, rgb[i], true);
        }
        picker.findViewById(R.id.pop_mode_seletor_rgb_btnConfirm).performClick();
    }

    /** The colour drawn at the centre of each of the strip's pixels. */
    private static List<Integer> pixels(StripView strip) {
        Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a bitmap-backed Canvas renders the view off screen; the class's native
        // graphics mode makes the pixels real colours.
        strip.draw(new Canvas(bitmap));
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < EffectBase.PIXELS; i++) {
            // Samples the centre of pixel i at x = width * (2i + 1) / (2 * PIXELS); with width 300
            // and PIXELS 10, pixel 0 is read at 15 and pixel 9 at 285, and multiplying before
            // dividing keeps integer rounding small.
            colors.add(bitmap.getPixel(strip.getWidth() * (2 * i + 1) / (2 * EffectBase.PIXELS), strip.getHeight() / 2));
        }
        return colors;
    }
}
