package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.CheckBox;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivitySettingRemote;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void remoteAccessTurnedOnWithoutAPasswordReachesTheModuleAsOn() throws Exception {
        LedControllerStandIn device = lan.device("127.0.0.60", "AABBCC000060", 0x04, 5, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.60", null);
        idleUntil(() -> isConnected(manager, "AABBCC000060"), 10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingRemote.class)
                .putExtra("BaseDeviceInfo", manager.findDeviceInfoByMacAddress("AABBCC000060"));
        ActivitySettingRemote screen = Robolectric.buildActivity(ActivitySettingRemote.class, intent).setup().get();
        CheckBox open = screen.findViewById(R.id.a_setting_remote_chkOpenRemote);
        idleUntil(open::isEnabled, 5000); // the module's remote settings are loaded first
        open.performClick();

        idleUntil(() -> "on".equals(device.getSetting("RMTEN")), 5000);
        assertEquals("on", device.getSetting("RMTEN"));
    }
}
