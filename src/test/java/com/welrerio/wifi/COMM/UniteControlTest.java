/*
 * Drives the unite command tester fragment on a controller's colour screen and checks that each
 * chosen command type reaches the lamp as the frame the protocol builders produce. The LanFixture
 * rule supplies the lamp and the connection. The test waits for the connection before it builds
 * the screen and adds the fragment. The helpers pick a type in the spinner, fill the sliders and
 * fields, and press confirm. awaitFrame then idles until a frame equal byte for byte to the
 * expected one is among those the lamp received.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.COMM.Protocol.PowerCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.FragmentUniteControl;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The unite command tester, added to a controller's colour screen as nothing in the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class UniteControlTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    /**
     * The idle comes after the selection so that the change of type is handled before send fills
     * in the fields the type uses.
     */
    private static void choose(View tester, int type) throws InterruptedException {
        ((Spinner) tester.findViewById(R.id.sp_control_type)).setSelection(type);
        idleUntil(() -> true, 0);
    }

    /**
     * All sliders and text fields are set, and the main thread idles, before the click, so the
     * confirm handler reads the new values. The duration and delay are passed as the strings a
     * user would type.
     */
    private static void send(View tester, int h, int s, int v, String duration, String delay) throws InterruptedException {
        ((SeekBar) tester.findViewById(R.id.sb_h)).setProgress(h);
        ((SeekBar) tester.findViewById(R.id.sb_s)).setProgress(s);
        ((SeekBar) tester.findViewById(R.id.sb_v)).setProgress(v);
        ((EditText) tester.findViewById(R.id.et_duration)).setText(duration);
        ((EditText) tester.findViewById(R.id.et_delay)).setText(delay);
        idleUntil(() -> true, 0);
        tester.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * anyMatch looks over every frame received so far, so earlier frames from other commands don't
     * matter. Arrays.equals compares contents, not identity. The wait gives up after 5000 ms.
     */
    private static void awaitFrame(LedControllerStandIn device, byte[] frame) throws InterruptedException {
        idleUntil(() -> device.getReceived().stream().anyMatch(data -> Arrays.equals(data, frame)), 5000);
    }

    @Test
    public void eachCommandTypeReachesTheFirstControllerAsItsFrame() throws Exception {
        // The lamp's MAC and type 0x04 must match those given to startLoading and colourScreen, so
        // that the connection and the screen belong to this lamp.
        LedControllerStandIn lamp = lan.device("127.0.0.107", "AABBCC000107", 0x04, 10, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.107", null);
        idleUntil(() -> isConnected(manager, "AABBCC000107"), 10000);
        ActivityTabForRGB screen = LanFixture.colourScreen(0x04, "AABBCC000107").get();
        FragmentUniteControl fragment = new FragmentUniteControl();
        // commitNow adds the fragment synchronously, so getView on the next line already returns
        // its inflated layout.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View tester = fragment.getView();

        // A1: hue 0, full saturation and value, over 3 s (300 steps of 10 ms): the lamp turns red
        choose(tester, 3);
        send(tester, 0, 100, 100, "300", "0");
        // Spinner position 3 is expected to produce command 0xA1. The slider values go in as 0,
        // 100, 100 and the duration field as 300.
        awaitFrame(lamp, PowerCommandBuilder.buildUniteCommand(0xA1, 0, 100, 100, 0, 0, 300, 0));
        byte[] state = lamp.getState();
        // Bytes 6 to 8 of the lamp's state are masked with 0xFF to read them as 0–255. Hue 0 at
        // full saturation and value gives 255, 0, 0.
        assertEquals(List.of(255, 0, 0), List.of(state[6] & 0xFF, state[7] & 0xFF, state[8] & 0xFF));

        // type 1 with the second set type: value 40 and set type 1, after 60 s
        choose(tester, 0);
        ((RadioButton) tester.findViewById(R.id.rdbtn2)).setChecked(true);
        send(tester, 0, 0, 40, "0", "60");
        // The checked rdbtn2 shows up as the fifth builder argument, 1. The delay field's 60
        // becomes the last argument.
        awaitFrame(lamp, PowerCommandBuilder.buildUniteCommand(1, 0, 0, 40, 1, 0, 0, 60));

        // blink: light 0.5 s, dark 1.5 s, for 25 steps (0.25 s), the light time in the delay field
        choose(tester, 15);
        ((EditText) tester.findViewById(R.id.et_darkSecond)).setText("1.5");
        send(tester, 0, 0, 0, "25", "0.5");
        // The 25 typed as duration arrives as 0.25f, matching 25 steps of 10 ms. The 0.5 typed in
        // the delay field is the light time and the dark field's 1.5 the dark time.
        awaitFrame(lamp, ProtocolCodec.buildBlinkCommand(0.5f, 1.5f, 0.25f, 5));
    }
}
