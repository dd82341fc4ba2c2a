/*
 * Sets each kind of step value through the scene editor's popups and reads the edited step back
 * from the list. Two LAN devices of types 0x04 and 0x0E give steps with different action sets. The
 * scene and its two steps are stored on the phone before the editor opens, so the list shows them
 * as rows 0 and 1. choose opens a step's action menu, finds the action by its display name,
 * optionally moves the picker's bar and confirms. It then idles the main looper, so the list holds
 * the updated step.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.database.DeviceNameStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scene editor's value pickers, each opened from a step's action menu as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenePickersTest {
    @Rule
    public final LanFixture lan = new LanFixture();
    /**
     * Set by the test before any call to choose, which reads the step list from it.
     */
    private SceneEditActivity editor;

    /**
     * Fetched again on each use, because every menu and picker opens as a new popup window.
     */
    private View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the step, picks the action and sets the picker's bar before confirming it. */
    private SceneDetailItem choose(int row, int action, int bar, int progress, int confirm) {
        ((ListView) editor.findViewById(R.id.lv_scene_items)).performItemClick(null, row, row);
        ListView actions = popup().findViewById(R.id.pop_list_picker_listView);
        // The action index selects a name from the scene_action_names array, so rows are matched
        // by name, not by position.
        String name = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.scene_action_names)[action];
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (name.equals(((ListValueItem) actions.getAdapter().getItem(i)).name)) {
                // Every row with that name is clicked. If none matches, the later popup lookups
                // find the action menu instead of a picker.
                actions.performItemClick(null, i, i);
            }
        }
        // A bar id of 0 means no bar is set, for pickers that are confirmed as they open.
        if (bar != 0) {
            ((SeekBar) popup().findViewById(bar)).setProgress(progress);
        }
        popup().findViewById(confirm).performClick();
        // Runs the pending main-thread work so the step list shows the confirmed value before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (SceneDetailItem) ((ListView) editor.findViewById(R.id.lv_scene_items)).getAdapter().getItem(row);
    }

    @Test
    public void eachPickerOfAStepsActionHandsTheChosenValueToTheStep() throws Exception {
        lan.device("127.0.0.161", "AABBCC000161", 0x04, 9, 5577);
        lan.device("127.0.0.162", "AABBCC000162", 0x0E, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.161", null);
        idleUntil(() -> isConnected(manager, "AABBCC000161") && isConnected(manager, "AABBCC000162"), 10000);
        SceneItem scene = new SceneItem("Evening", manager.getUserUniId()); // as the editor keeps one
        DeviceNameStore.saveSceneItem(RuntimeEnvironment.getApplication(), scene);
        SceneRunTest.step(scene, "AABBCC000161", 0x04, 1, 0, 0, 0, 0, "");
        SceneRunTest.step(scene, "AABBCC000162", 0x0E, 1, 0, 0, 0, 0, "");
        editor = Robolectric.buildActivity(SceneEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SceneEditActivity.class).putExtra("SceneItem", scene)).setup().get();

        SceneDetailItem ufo = choose(0, 8, R.id.pop_mode_seletor_rgbw_seekBarLightWarmWhite, 50, R.id.pop_mode_seletor_rgbw_btnConfirm);
        assertEquals(8, ufo.actionType);
        // A bar at 50 of 100 lands on 128 out of 255.
        assertEquals(128, ufo.fourthValue); // half the warm white
        assertEquals(3, choose(0, 3, 0, 0, R.id.pop_mode_seletor_warm_btnConfirm).actionType);
        assertEquals(2, choose(0, 2, 0, 0, R.id.pop_mode_seletor_rgb_btnConfirm).actionType);
        assertEquals(5, choose(0, 5, 0, 0, R.id.pop_mode_seletor_function_btnConfirm).actionType);

        SceneDetailItem bulb = choose(1, 7, R.id.pop_mode_seletor_brightness_seekBarLight, 40, R.id.pop_mode_seletor_brightness_btnConfirm);
        assertEquals(7, bulb.actionType);
        // The brightness picker keeps the bar's 40 as it is, with no scaling to 255.
        assertEquals(40, bulb.firstValue);
        bulb = choose(1, 4, R.id.pop_mode_seletor_cct_seekBarLight, 100, R.id.pop_mode_seletor_cct_btnConfirm);
        assertEquals(4, bulb.actionType);
        assertEquals(128, bulb.firstValue); // warm and cool, half each at full light
        assertEquals(128, bulb.secondValue);
        bulb = choose(1, 9, R.id.pop_rgb_levels_seekBar1, 100, R.id.pop_rgb_levels_btnConfirm);
        assertEquals(9, bulb.actionType);
        // The first bar at 100 gives the full 255.
        assertEquals(255, bulb.firstValue);
        // Action 10 is confirmed through the CCT picker's button.
        assertEquals(10, choose(1, 10, 0, 0, R.id.pop_mode_seletor_cct_btnConfirm).actionType);
    }
}
