/*
 * Takes one cloud-bound device through its whole life: bound through bindModule, listed with its
 * online state, renamed, shared with a second account, unshared and removed. The second account is
 * registered without signing in, so it exists as a share target while the owner's session is the
 * one in use.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.WebService.Models.SoShareDeviceDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends CloudTestBase {

    @Test
    public void aBoundDeviceIsRenamedSharedAndRemoved() throws Exception {
        await(ServerApi.register("eve@example.com", "pw", "US"));
        signUp("bob@example.com", "pw");
        // The device is marked online on the server before binding, so the listing below can
        // report isOnline as true.
        server.setDeviceOnline("AABBCC000001", true);
        // Set-up binds through the AES endpoint when the device gave a security id.
        assertTrue(await(ServerApi.bindModule(module("AABBCC000001"), "5EC0DE", "SetUp")));

        List<SOModuleItem> devices = await(ServerApi.getBindDevicesAndState());
        assertEquals(1, devices.size());
        assertTrue(devices.get(0).isOnline);

        SODeviceNameInfo name = new SODeviceNameInfo();
        name.macAddress = "AABBCC000001";
        name.deviceName = "Desk";
        assertTrue(await(ServerApi.postDeviceName(name)));
        // The new name is read back through the single-device call, which takes "PIXIE01" as its
        // first argument.
        assertEquals("Desk", await(ServerApi.getOneDeviceAndState("PIXIE01", "AABBCC000001")).deviceName);

        SoShareDeviceDetail share = new SoShareDeviceDetail();
        share.friendUserID = "eve@example.com";
        share.macAddress = "AABBCC000001";
        assertTrue(await(ServerApi.shareDevice(share)));
        List<SOUserAccount> users = await(ServerApi.getBindedUserList("AABBCC000001"));
        // The shared account is at index 1. After the removal below, one entry is left, so index 0
        // holds the entry that stays.
        assertEquals("eve@example.com", users.get(1).userName);
        // Removal is keyed by the bindedUniID taken from the list, not by the user name.
        assertTrue(await(ServerApi.removeBindedUser("AABBCC000001", users.get(1).bindedUniID)));
        assertEquals(1, await(ServerApi.getBindedUserList("AABBCC000001")).size());

        assertTrue(await(ServerApi.removeDevice("AABBCC000001")));
        assertTrue(await(ServerApi.getBindDevicesAndState()).isEmpty());
    }
}
