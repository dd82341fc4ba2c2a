/*
 * Builds the main screen for a signed-in user with one device only in the cloud, inside a cloud
 * group, and two controllers on the LAN. It checks the list the fragment holds after a refresh,
 * then what the status banner shows when the token is rejected and when the server is gone. The
 * fragment's deviceList and groupList are read by reflection as live references, so the waits
 * watch them fill. The manager must know all three devices before refreshData, and the banner
 * cases follow the good refresh.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityMain;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.MainFragment;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The main list of a signed-in user: controllers on the LAN beside devices bound in the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListCloudTest extends CloudTestBase {
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void aRefreshListsLanAndCloudDevicesSortedWithTheCloudGroupsAndTheBannerTellsWhatFailed() throws Exception {
        signUp("ann@example.com", "pw");
        bindDevice("AABBCC000070"); // a lamp "Lamp" of type 04, only in the cloud
        // addGroup creates the group; deleteGroup then sets its name and members from lists of
        // devices to add and to delete.
        SOGroupInfo upstairs = await(ServerApi.addGroup(new SOAddGroup()));
        SOGroupAddDelete members = new SOGroupAddDelete();
        members.groupUniID = upstairs.uniID;
        members.groupName = "Upstairs";
        members.addGroupDevices = List.of("AABBCC000070");
        members.deleteGroupDevices = new ArrayList<>();
        await(ServerApi.deleteGroup(members));
        // Types 0x08 and 0x04; broadcasting to the first address still finds both.
        lan.device("127.0.0.71", "AABBCC000071", 0x08, 9, 5577);
        lan.device("127.0.0.72", "AABBCC000072", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.71", null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        MainFragment list = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment);
        // Live references to the fragment's own lists, so later waits see its updates.
        List<BaseDeviceInfo> devices = ReflectionHelpers.getField(list, "deviceList");
        List<DeviceGroup> groups = ReflectionHelpers.getField(list, "groupList");

        LanFixture.idleUntil(() -> LanFixture.isConnected(manager, "AABBCC000071") && LanFixture.isConnected(manager, "AABBCC000072")
                && manager.findDeviceInfoByMacAddress("AABBCC000070") != null, 15000);
        list.refreshData(); // the swipe
        LanFixture.idleUntil(() -> devices.size() == 3 && groups.size() == 2, 15000);
        assertEquals(List.of("AABBCC000070", "AABBCC000072", "AABBCC000071"), // by type, then name: Lamp, RGBW UFO
                devices.stream().map(BaseDeviceInfo::getMacAddress).collect(Collectors.toList()));
        // The cloud-only device is OnLineRemoteOnly.
        assertEquals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly, devices.get(0).getConnectionStatus());
        // Two groups in all; the cloud group is at index 1.
        assertEquals("Upstairs", groups.get(1).getName());
        assertEquals(List.of(devices.get(0)), groups.get(1).getDevices());

        View banner = main.findViewById(R.id.rl_status);
        TextView bannerText = main.findViewById(R.id.tv_header_sate);
        // Hidden after a good refresh.
        assertEquals(View.GONE, banner.getVisibility());
        // The server rejects this token, so the next refresh shows the overdue text.
        AppSettings.getInstance().setToken("expired");
        list.refreshData();
        LanFixture.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 15000);
        assertEquals(main.getString(R.string.header_overdue), bannerText.getText().toString());
        banner.performClick(); // offers to sign in again
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With the server stopped, the next refresh switches the banner to the no-network text.
        server.stop();
        list.refreshData();
        LanFixture.idleUntil(() -> main.getString(R.string.header_not_network).equals(bannerText.getText().toString()), 15000);
    }
}
