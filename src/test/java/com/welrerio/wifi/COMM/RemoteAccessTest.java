/*
 * Walks the remote access screen of a controller whose remote access is on. One account binds the
 * device, then a second signs in, authorises itself, removes the first account and turns remote
 * access off. The device is linked to the test server and set to its router mode before the
 * accounts are made. The manager is connected before the screen opens, since the intent carries
 * the device info found through it. Each step waits for the account list or a device setting
 * rather than reading it at once, because the loads run separately.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivitySettingRemote;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import devicestandin.LedControllerStandIn;
import welrerio.wifi.library.command.ATCommandService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote access screen of a controller whose remote access is on, against the device and the
 * cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest extends CloudTestBase {
    @Rule
    public final LanFixture lan = new LanFixture();

    /**
     * Reads the user name of every account row; each adapter item must be an account model or the
     * cast fails.
     */
    private static List<String> names(ListView accounts) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            names.add(((SOUserAccount) accounts.getAdapter().getItem(i)).userName);
        }
        return names;
    }

    @Test
    public void theAccountIsAuthorisedAnotherUnboundAndRemoteAccessTurnedOff() throws Exception {
        LedControllerStandIn device = lan.device("127.0.0.216", "AABBCC000216", 0x04, 5, 5577);
        device.setCloud(server);
        device.setSetting("WMODE", "STA"); // on its router
        ATCommandService.openRemoteAndReset("127.0.0.216", ""); // the module restarts and links to the cloud
        signUp("bob@example.com", "pw");
        // The first account binds the device; the sign-up after it makes the second account the
        // current user.
        bindDevice("AABBCC000216");
        signUp("ann@example.com", "pw");
        ConnectionManager manager = lan.startLoading("127.0.0.216", null);
        LanFixture.idleUntil(() -> LanFixture.isConnected(manager, "AABBCC000216"), 10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingRemote.class)
                .putExtra("BaseDeviceInfo", manager.findDeviceInfoByMacAddress("AABBCC000216"));
        ActivitySettingRemote screen = Robolectric.buildActivity(ActivitySettingRemote.class, intent).setup().get();
        ListView accounts = screen.findViewById(R.id.a_setting_remote_listView);
        View authorise = screen.findViewById(R.id.a_setting_remote_btnAuthor);
        // ann is not bound yet; the settings and the accounts load separately
        LanFixture.idleUntil(() -> authorise.getVisibility() == View.VISIBLE && names(accounts).size() == 1, 5000);
        assertEquals(List.of("bob@example.com"), names(accounts));

        // Authorising binds the current account through the module's key, adds it to the list and
        // hides the button.
        authorise.performClick();
        LanFixture.idleUntil(() -> names(accounts).size() == 2, 5000);
        assertEquals(screen.getString(R.string.ETUserRemete_HasBound), ((TextView) screen.findViewById(R.id.a_setting_remote_tvMyAuthInfo)).getText().toString());
        assertEquals(View.GONE, authorise.getVisibility());
        assertEquals(1, server.getRequestCount("bindToMeWithModelAES")); // with the module's remote key

        accounts.performItemClick(null, 0, 0); // bob's row, then its only entry
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list_picker_listView);
        assertEquals(screen.getString(R.string.ETUserRemete_DeleteBound), ((ListValueItem) menu.getAdapter().getItem(0)).name);
        // The delete entry removes the first account's binding, so only the current account stays
        // listed.
        menu.performItemClick(null, 0, 0);
        LanFixture.idleUntil(() -> names(accounts).equals(List.of("ann@example.com")), 5000);

        ((CheckBox) screen.findViewById(R.id.a_setting_remote_chkOpenRemote)).performClick();
        LanFixture.idleUntil(() -> "off".equals(device.getSetting("RMTEN")), 5000);
        // Once remote access is off, the server lists no bound users at all.
        assertEquals(List.of(), await(ServerApi.getBindedUserList("AABBCC000216")));
    }
}
