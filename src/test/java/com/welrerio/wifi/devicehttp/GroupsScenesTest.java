/*
 * Creates, lists, runs and deletes a group and a scene through ServerApi, on an account with one
 * bound device. A group is made in two calls: addGroup gives the new id, and a follow-up call sets
 * its name and member. A scene is saved, given one step, and gets a PNG uploaded and downloaded
 * through ThumbnailLoader, keyed by the scene id and an md5 string. For both a group and a scene,
 * the run call answers with the list of MACs in its allow field.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsScenesTest extends CloudTestBase {

    @Test
    public void aGroupIsMadeRunAndDeleted() throws Exception {
        signUp("gil@example.com", "pw");
        bindDevice("AABBCC000001");
        // As ActivityMain does: the server makes the group, then its name and device are set.
        SOGroupInfo group = await(ServerApi.addGroup(new SOAddGroup()).flatMap(made -> {
            SOGroupAddDelete update = new SOGroupAddDelete();
            update.groupUniID = made.uniID;
            update.groupName = "Hall";
            update.addGroupDevices = Collections.singletonList("AABBCC000001");
            update.deleteGroupDevices = new ArrayList<>();
            return ServerApi.deleteGroup(update);
        }));
        List<SOGroupInfo> groups = await(ServerApi.getUserGroupList());
        assertEquals("Hall", groups.get(0).groupName);
        // The listing reports both the name and the member set by the update, so the second call
        // took effect.
        assertEquals("AABBCC000001", groups.get(0).userGroupDevices.get(0).macAddress);

        // Running the group with true is expected to allow exactly the one bound device.
        assertEquals(Collections.singletonList("AABBCC000001"), await(ServerApi.manipulateGroup(group.uniID, true)).allow);
        assertTrue(await(ServerApi.deleteUserGroup(group.uniID)));
        assertTrue(await(ServerApi.getUserGroupList()).isEmpty());
    }

    @Test
    public void aSceneIsSavedWithItsPictureRunAndDeleted() throws Exception {
        signUp("sue@example.com", "pw");
        bindDevice("AABBCC000002");
        // The scene is owned by the user id that AppSettings holds after signUp.
        SOSceneItem scene = await(ServerApi.saveScene(new SceneItem("Evening", AppSettings.getInstance().getUserId())));
        SOSaveSceneDetailItem items = new SOSaveSceneDetailItem();
        items.sceneUniId = scene.sceneUniId;
        SOSceneDetailItem step = new SOSceneDetailItem();
        step.targetUniId = "AABBCC000002";
        step.actionType = 2;
        // Step values are read back from getSceneList below, so firstValue 255 must round-trip
        // through the server.
        step.firstValue = 255;
        items.sceneItems = Collections.singletonList(step);
        items.deleteSceneItems = new ArrayList<>();
        await(ServerApi.saveSceneItems(items));

        File file = new File(App.getInstance().getCacheDir(), "scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x3 ARGB bitmap compressed to PNG gives a real image, and the download check reads
            // its width of 4 back.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The md5 string is stored as given, so the scene list reports "md5a" and the download
        // below asks with the same string.
        await(ThumbnailLoader.uploadSceneImage(scene.sceneUniId, file, "md5a", "png"));
        List<SOSceneItem> scenes = await(ServerApi.getSceneList());
        assertEquals("md5a", scenes.get(0).fileMd5);
        assertEquals(255, scenes.get(0).sceneItems.get(0).firstValue);
        assertEquals(4, await(ThumbnailLoader.downloadSceneImage(scene.sceneUniId, "md5a")).getWidth());
        // This test adds no scene icons, so the icon list is empty.
        assertTrue(await(ServerApi.getSceneIcons()).isEmpty());

        assertEquals(Collections.singletonList("AABBCC000002"), await(ServerApi.manipulateScene(scene.sceneUniId)).allow);
        // deleteScene answers with the id it removed.
        assertEquals(scene.sceneUniId, await(ServerApi.deleteScene(scene.sceneUniId)));
        assertTrue(await(ServerApi.getSceneList()).isEmpty());
    }
}
