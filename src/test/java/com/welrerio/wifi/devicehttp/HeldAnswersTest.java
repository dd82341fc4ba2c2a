/*
 * Checks answers the server builds from values the test sets on it: the app version check, scene
 * icon themes, and a device's state after a two-step scene runs. The private step helper builds
 * scene steps, and the state helper reads the device state through the cloud as bytes.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;

import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.WebService.Models.InsideIcon;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SoAppUpdateDetail;
import com.welrerio.wifi.WebService.Models.SoAppUpdateInfo;

import common.utils.hex.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HeldAnswersTest extends CloudTestBase {

    /**
     * Builds one scene step aimed at a device MAC, with its action type and two values.
     */
    private static SOSceneDetailItem step(String mac, int action, int first, int second) {
        SOSceneDetailItem step = new SOSceneDetailItem();
        step.targetUniId = mac;
        step.actionType = action;
        step.firstValue = first;
        step.secondValue = second;
        return step;
    }

    /**
     * Asks the device for its state through the cloud with a 14-byte reply and decodes the hex
     * answer into bytes.
     */
    private static byte[] state(String mac) throws Exception {
        return HexUtil.hexToBytes(await(ServerApi.sendHexRequest(mac, ProtocolCodec.buildStateQuery(), 14)));
    }

    @Test
    public void versionsIconsAndScenesAnswerFromWhatTheServerHolds() throws Exception {
        signUp("hal@example.com", "pw");
        bindDevice("AABBCC000005");
        SoAppUpdateDetail app = new SoAppUpdateDetail();
        app.version = "1.2";
        // The version the server offers equals the app's version, so the status is 0.
        server.setNewAppVersion("1.2", "Same");
        assertEquals(0, await(ServerApi.checkAppVersion(app)).status);
        // As text, "1.10" sorts before "1.2", so the status 2 below shows the check does not
        // compare the versions as plain strings.
        server.setNewAppVersion("1.10", "Faster scenes");
        SoAppUpdateInfo update = await(ServerApi.checkAppVersion(app));
        assertEquals(2, update.status);
        assertEquals("Faster scenes", update.content);

        // addSceneIcon returns the md5 the server keeps for the icon, and the listing must report
        // that same md5 under the Home theme.
        String md5 = server.addSceneIcon("Home", "Sofa", new byte[]{1, 2, 3});
        InsideIcon theme = await(ServerApi.getSceneIcons()).get(0);
        assertEquals("Home", theme.themeName);
        assertEquals(md5, theme.items.get(0).iconMd5);

        // Warm white 200, then built-in mode 0x25 at half speed.
        SOSceneItem scene = await(ServerApi.saveScene(new SceneItem("Night", AppSettings.getInstance().getUserId())));
        SOSaveSceneDetailItem items = new SOSaveSceneDetailItem();
        items.sceneUniId = scene.sceneUniId;
        // Action 3 carries 200 as its first value. Action 5 carries 0x25 and 50. The state checks
        // below show both steps reached the device.
        items.sceneItems = Arrays.asList(step("AABBCC000005", 3, 200, 0), step("AABBCC000005", 5, 0x25, 50));
        items.deleteSceneItems = new ArrayList<>();
        await(ServerApi.saveSceneItems(items));
        assertEquals(Collections.singletonList("AABBCC000005"), await(ServerApi.manipulateScene(scene.sceneUniId)).allow);
        byte[] state = state("AABBCC000005");
        // Mode is byte 3, speed is byte 5 and warm white is byte 9. The & 0xFF is needed because
        // 200 is above a signed byte's 127, so the raw byte reads as -56.
        assertEquals(0x25, state[3]);
        assertEquals(50, state[5]);
        assertEquals(200, state[9] & 0xFF);
    }
}
