/*
 * Hosts the static colourful view model and GradientColorAdapter in a RecyclerView on a strip's
 * colour screen. It edits the stops through row buttons, the popup picker and seek bars, then
 * sends the result and compares the bytes the strip holds. The view model is the shared state: row
 * clicks write to it, and its colorItems and errorEvent live data feed the list and the error
 * list. After each edit the main looper has to run before the next row is looked up.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.Model.colorful.StaticColorfulColor;
import com.welrerio.wifi.Model.colorful.StaticColorfulMode;
import com.welrerio.wifi.adapter.GradientColorAdapter;
import com.welrerio.wifi.viewmodel.StaticColorfulViewModel;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The static colourful gradient editor as its caller would host it: the stop list on a strip's
 * control screen, edited, then sent to the strip.
 */
@RunWith(RobolectricTestRunner.class)
public class GradientEditorTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void aStripsGradientIsEditedInTheListAndSentToTheStrip() throws Exception {
        // Device type 0xA2 on port 5577, where the app connects.
        LedControllerStandIn strip = lan.device("127.0.0.167", "AABBCC000167", 0xA2, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.167", null);
        // Waits for the link and its first state read before the screen opens.
        LanFixture.idleUntil(() -> LanFixture.ready(manager, "AABBCC000167"), 10000);
        ActivityTabForRGB screen = LanFixture.colourScreen(0xA2, "AABBCC000167").get();

        // Two stops, red at 0 and blue at 1, marked as a gradient.
        StaticColorful gradient = new StaticColorful();
        gradient.setGradient(true);
        gradient.getColors().add(new StaticColorfulColor(1, Color.RED, 0f));
        gradient.getColors().add(new StaticColorfulColor(2, Color.BLUE, 1f));
        // Scoped to the screen through ViewModelProvider, so it follows that activity's life
        // cycle.
        StaticColorfulViewModel model = new ViewModelProvider(screen,
                new StaticColorfulViewModel.StaticColorfulViewModelFactory(gradient, 100)).get(StaticColorfulViewModel.class);
        GradientColorAdapter adapter = new GradientColorAdapter(model, 100);
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(adapter);
        // The list shows only what colorItems publishes, and each change is submitted as a new
        // list.
        model.colorItems.observe(screen, adapter::submitList);
        List<Integer> errors = new ArrayList<>();
        model.errorEvent.observe(screen, errors::add);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4000));
        // Runs the first layout and submitList.
        shadowOf(Looper.getMainLooper()).idle();

        row(list, 0).findViewById(R.id.remove_btn).performClick(); // a gradient keeps its two stops
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removal on a two-stop gradient keeps both stops and posts error code 2.
        assertEquals(List.of(2), errors);

        row(list, 3).findViewById(R.id.add_btn).performClick(); // stop 3, at the end
        LanFixture.idleUntil(() -> list.findViewHolderForAdapterPosition(4) != null, 5000); // the list's diff runs off the main thread
        // Opens the colour picker popup for the row at position 2.
        row(list, 2).findViewById(R.id.color_image).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] bars = {R.id.pop_trim_brightness_seekBarR, R.id.pop_trim_brightness_seekBarG, R.id.pop_trim_brightness_seekBarB};
        // R 0, G 255, B 0. setProgress reports a change as not from the user, so each listener is
        // also called by hand with fromUser true, as a drag would.
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = picker.findViewById(bars[i]);
            bar.setProgress(i == 1 ? 255 : 0);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
        }
        picker.findViewById(R.id.pop_mode_seletor_rgb_btnConfirm).performClick(); // green
        ((SeekBar) row(list, 1).findViewById(R.id.seekBar)).setProgress(50); // stop 2 to the middle
        // The mode and speed go into colorfulData alongside the stops.
        model.setColorMode(StaticColorfulMode.FLOW);
        model.setSpeed(40);

        screen.sendStaticColorful(model.colorfulData.getValue(), true);
        // a gradient, flowing, speed 40, three stops: red at 0, blue at 50 %, green at the end
        int[] held = {1, 1, 40, 3, 0xFF, 0, 0, 0, 0, 0, 0xFF, 50, 0, 0xFF, 0, 100};
        // Polls because the frame reaches the strip asynchronously. In the held values, each stop
        // is four values, R, G, B and its position in percent: 0xFF,0,0,0 is red at 0, 0,0,0xFF,50
        // is blue at 50, and 0,0xFF,0,100 is green at 100.
        LanFixture.idleUntil(() -> strip.getStaticColorful().length > 0, 5000);
        assertArrayEquals(held, strip.getStaticColorful());
    }

    /**
     * The row must already be laid out; an unbound position gives null and this throws.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
