/*
 * Edits scenes through their screens and checks where each result is stored. With an account, the
 * step, new name, built-in icon and cropped photo set in the editor must reach the test server's
 * copy of the scene. Without an account, the saved scene and its step must land in the phone's
 * database. The third test adds a cropped photo to the strip scenes' grid and taps it to get its
 * picture id back. Helpers drive the shared popups, reading each menu from the latest popup
 * window. pickPhoto answers the gallery and crop requests in the order the screen makes them.
 * Native graphics mode gives the bitmaps real pixels, so their sizes can be checked.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.activity.NewSymphony.ScenesEditActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.Scene.sceneIcon.SceneIconActivity;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.database.SceneItemDao;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.devicehttp.ThumbnailLoader;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The scene editor's steps, name and picture, saved in the cloud or, without an account, on the
 * phone; and the strip scenes' picture grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneEditTest extends CloudTestBase {
    @Rule
    public final LanFixture lan = new LanFixture();

    /**
     * Menus open as popup windows, so the row is clicked in the newest one; the row serves as both
     * position and id.
     */
    private static void pick(int row) {
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_list_picker_listView);
        list.performItemClick(null, row, row);
    }

    private static SceneEditActivity open(SceneItem scene) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEditActivity.class).putExtra("SceneItem", scene);
        return Robolectric.buildActivity(SceneEditActivity.class, intent).setup().get();
    }

    /** Adds the one device offered and sets its step to "on". */
    private static void addDeviceSwitchedOn(SceneEditActivity editor) {
        // Row 0 of the device menu adds the device; the step's action menu then takes row 1.
        editor.findViewById(R.id.btn_add_device).performClick();
        pick(0);
        ((ListView) editor.findViewById(R.id.lv_scene_items)).performItemClick(null, 0, 0);
        pick(1);
    }

    private static void rename(SceneEditActivity editor, String name) {
        // The header menu's row 0 opens the name dialog, whose text field is overwritten and then
        // confirmed.
        editor.findViewById(R.id.layout_scene_header).performClick();
        pick(0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks a 40 x 20 photo from the gallery; the crop screen squares it. */
    private static void pickPhoto(Activity screen, int sourceRow) throws Exception {
        pick(sourceRow);
        // A 40 x 20 red PNG in the cache folder is the file the gallery request is answered with.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery request must be answered before the crop request is read, because the crop
        // request is only started once the screen has a picture.
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Creating the crop screen is enough to read its result, which is handed back to the
        // calling screen as the crop's answer.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).create().get();
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void aCloudSceneTakesAStepANameAnIconAndAPhotoAndIsSavedOnTheServer() throws Exception {
        signUp("ann@example.com", "pw");
        bindDevice("AABBCC000201");
        // The returned icon id is what the scene's fileMd5 must equal once this icon is chosen.
        String icon = server.addSceneIcon("Home", "Sofa", new byte[]{1, 2, 3});
        // The scene exists on the server before editing, so its sceneUniId can be looked up there
        // afterwards.
        SOSceneItem saved = await(ServerApi.saveScene(new SceneItem("Evening", AppSettings.getInstance().getUserId())));
        loadCloudDevices("AABBCC000201");
        SceneEditActivity editor = open(saved.toSceneItem());
        addDeviceSwitchedOn(editor);
        rename(editor, "Night");
        idleUntil(() -> "Night".equals(((TextView) editor.findViewById(R.id.tv_scene_name)).getText().toString()));

        editor.findViewById(R.id.layout_scene_header).performClick();
        pick(1); // change the picture
        pick(2); // to a built-in icon
        Intent iconPicker = shadowOf(editor).getNextStartedActivityForResult().intent;
        SceneIconActivity icons = Robolectric.buildActivity(SceneIconActivity.class, iconPicker).setup().get();
        RecyclerView grid = icons.findViewById(R.id.rv);
        idleUntil(() -> grid.findViewHolderForAdapterPosition(1) != null); // the theme, then its icon
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(editor).receiveResult(iconPicker, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        // The icon choice reaches the server right away, before the editor's own save button is
        // pressed.
        idleUntil(() -> icon.equals(sceneOnServer(saved.sceneUniId).fileMd5));

        editor.findViewById(R.id.layout_scene_header).performClick();
        pick(1);
        pickPhoto(editor, 0);
        // The photo replaces the icon id with a new one; the uploaded image must be the 20 x 20
        // square cut from the 40 x 20 photo.
        idleUntil(() -> !icon.equals(sceneOnServer(saved.sceneUniId).fileMd5));
        Bitmap uploaded = await(ThumbnailLoader.downloadSceneImage(saved.sceneUniId, sceneOnServer(saved.sceneUniId).fileMd5));
        assertEquals(List.of(20, 20), List.of(uploaded.getWidth(), uploaded.getHeight()));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.iv_scene_icon).getVisibility());

        // The save button writes the name and the step, which the server copy and the phone's
        // scene details must then both hold.
        editor.findViewById(R.id.btn_save).performClick();
        idleUntil(editor::isFinishing);
        SOSceneItem onServer = sceneOnServer(saved.sceneUniId);
        assertEquals("Night", onServer.sceneName);
        assertEquals("AABBCC000201", onServer.sceneItems.get(0).targetUniId);
        assertEquals(1, onServer.sceneItems.get(0).actionType);
        assertEquals(1, DeviceNameStore.loadSceneDetails(editor, saved.sceneUniId).size());
    }

    /**
     * Looks a scene up in the full server list. A missing id ends in a NoSuchElementException from
     * get, and an interruption becomes an AssertionError, so the helper declares no checked
     * exception.
     */
    private static SOSceneItem sceneOnServer(String uniId) {
        try {
            return await(ServerApi.getSceneList()).stream().filter(s -> s.sceneUniId.equals(uniId)).findFirst().get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void withoutAnAccountTheSceneIsKeptOnThePhone() throws Exception {
        lan.device("127.0.0.200", "AABBCC000200", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.200", null);
        LanFixture.idleUntil(() -> LanFixture.isConnected(manager, "AABBCC000200"), 10000);
        // The scene is keyed to the manager's user id, which the database query below filters by.
        SceneItem scene = new SceneItem("Evening", manager.getUserUniId());
        SceneEditActivity editor = open(scene);
        addDeviceSwitchedOn(editor);
        rename(editor, "Night");
        // Without an account, saving finishes the editor at once, so no waiting is needed before
        // the check.
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());

        SceneItem stored = SceneItemDao.getInstance().queryByUserId(manager.getUserUniId()).stream()
                .filter(s -> s.getUniId().equals(scene.getUniId())).findFirst().get();
        assertEquals("Night", stored.getSceneName());
        SceneDetailItem step = DeviceNameStore.loadSceneDetails(editor, scene.getUniId()).get(0);
        assertEquals("AABBCC000200", step.targetUniId);
        assertEquals(1, step.actionType);
    }

    /**
     * Snapshots the grid's items as scenes so the tiles can be compared before and after adding.
     */
    private static List<SceneItem> tiles(GridView grid) {
        return IntStream.range(0, grid.getAdapter().getCount()).mapToObj(i -> (SceneItem) grid.getAdapter().getItem(i))
                .collect(Collectors.toList());
    }

    @Test
    public void aCroppedPhotoBecomesAStripSceneAndATapHandsItBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScenesEditActivity.class).putExtra("width", 320);
        ScenesEditActivity scenes = Robolectric.buildActivity(ScenesEditActivity.class, intent).setup().get();
        GridView grid = scenes.findViewById(R.id.gv);
        List<SceneItem> before = tiles(grid); // four built-in pictures, those added before and the add tile
        // The add tile is the last one, so its position is one less than the count.
        grid.performItemClick(null, before.size() - 1, 0);
        pickPhoto(scenes, 0);
        List<SceneItem> after = tiles(grid);
        List<String> known = before.stream().map(SceneItem::getUniId).collect(Collectors.toList());
        // The new tile is the only one whose uniId was not in the grid before.
        SceneItem added = after.stream().filter(s -> !known.contains(s.getUniId())).findFirst().get();
        assertEquals(before.size() + 1, after.size());

        // The picture is kept in the external pictures folder, named by the tile's fileMd5 plus
        // .png.
        File picture = new File(scenes.getExternalFilesDir(Environment.DIRECTORY_PICTURES), added.getFileMd5() + ".png");
        assertEquals(20, BitmapFactory.decodeFile(picture.getPath()).getWidth()); // cut square
        grid.performItemClick(null, after.indexOf(added), 0);
        // Tapping a tile finishes the screen with result code 33333 and the tile's fileMd5 as the
        // md5 extra.
        assertEquals(33333, shadowOf(scenes).getResultCode());
        assertEquals(added.getFileMd5(), shadowOf(scenes).getResultIntent().getStringExtra("md5"));
    }
}
