/*
 * Shares a cloud-bound device from the share screen, then takes the share back, and checks the
 * server's list of bound users after each step. The screen receives the device through its
 * "BaseDeviceInfo" extra, taken from the loaded connection manager. It lists everyone the device
 * is shared with but leaves out the owner, while the server list includes the owner.
 */
package com.welrerio.wifi.activity.ShareDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Sharing a cloud device with another account and taking the share back, from the share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceTest extends CloudTestBase {

    /**
     * Asks the server for every account bound to the device and returns their names in the
     * server's order, the owner first.
     */
    private static List<String> sharedWith(String mac) throws Exception {
        return await(ServerApi.getBindedUserList(mac)).stream().map(user -> user.userName).collect(Collectors.toList());
    }

    @Test
    public void aDeviceIsSharedWithAFriendAndTheShareRemoved() throws Exception {
        await(ServerApi.register("bob@example.com", "x", "US"));
        signUp("ann@example.com", "pw");
        bindDevice("AABBCC000200");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareDeviceActivity.class)
                .putExtra("BaseDeviceInfo", loadCloudDevices("AABBCC000200").findDeviceInfoByMacAddress("AABBCC000200"));
        ShareDeviceActivity screen = Robolectric.buildActivity(ShareDeviceActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.a_setting_share_listView);
        // This layout is shown only after the share list has been loaded.
        idleUntil(() -> screen.findViewById(R.id.a_setting_share_layoutAppearance).isShown());
        assertEquals(0, list.getAdapter().getCount()); // Ann herself is not listed

        screen.findViewById(R.id.a_setting_share_button).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(" bob@example.com ");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitDialog(screen.getString(R.string.share_device_success));
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("bob@example.com", ((SOUserAccount) list.getAdapter().getItem(0)).userName);
        assertEquals(List.of("ann@example.com", "bob@example.com"), sharedWith("AABBCC000200"));

        // A tap on a row opens a popup menu, and its first entry removes that share.
        list.performItemClick(null, 0, 0);
        // Popup windows are tracked by the application's shadow, not by the activity's.
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_list_picker_listView);
        menu.performItemClick(null, 0, 0);
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(List.of("ann@example.com"), sharedWith("AABBCC000200"));
    }
}
