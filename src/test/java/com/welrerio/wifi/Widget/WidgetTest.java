/*
 * Tests the home-screen widget end to end against the cloud test server. Each test signs up, binds
 * devices and, in the first test, creates a group and a scene through ServerApi. It then creates a
 * widget in the shadow AppWidgetManager and configures it by clicking rows in
 * WidgetManagerActivity. Tiles are read from the WidgetService factory for that widget id, and
 * taps are sent straight to the provider's onReceive, with the lamp's on/off state read back
 * through a state query. Further tests check that the host can rebuild the grid after a tap, that
 * each widget keeps its own selection, and that the configure screen refuses to work without a
 * login.
 */
package com.welrerio.wifi.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The home-screen widget with Android's AppWidgetManager as its host: set up from its configure
 * screen, its tiles drawn by its RemoteViewsService, a tap switching through the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends CloudTestBase {
    /**
     * The lamp's MAC, used as its id when binding, as the group member, as the scene step target
     * and in state queries.
     */
    private static final String LAMP = "AABBCC000202";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow manager acts as the widget host: it creates widget ids, binds them to a provider
     * and keeps the views the provider last pushed.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    private static boolean isOn(String mac) throws Exception {
        // The answer is a hex string; characters 4 to 6 are its third byte, and only the value
        // "23" there counts as on.
        return await(ServerApi.sendHexRequest(mac, ProtocolCodec.buildStateQuery(), 14)).substring(4, 6).equals("23");
    }

    private WidgetManagerActivity configure(int widgetId) {
        // Starts the configure screen the way a host does when a widget is added, with the widget
        // id in EXTRA_APPWIDGET_ID.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetManagerActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetManagerActivity.class, intent).setup().get();
    }

    /** What the host shows for the tile at this place. */
    private View tile(RemoteViewsService.RemoteViewsFactory tiles, int position) {
        // Reloads the factory from the widget's saved selection first, so that a tile reflects
        // state changed by earlier taps.
        tiles.onDataSetChanged();
        // Applying the RemoteViews into a throwaway FrameLayout parent gives real views that can
        // be searched by id.
        return tiles.getViewAt(position).apply(app, new FrameLayout(app));
    }

    /** A tap on a tile, as the host sends it to the provider, until the spinner is hidden. */
    private void tap(int widgetId, int position) throws Exception {
        // The action string and extra key must match what the provider listens for, because the
        // intent goes straight to the provider instance bound to this widget.
        host.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION")
                .setClass(app, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", position));
        View spinner = host.getViewFor(widgetId).findViewById(R.id.pb);
        // The spinner must already be visible when onReceive returns, so the busy state is set
        // before any network work finishes.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Each check advances the main looper by 100 ms, so the provider's delayed re-poll gets to
        // run; the wait ends once the spinner is GONE.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the provider re-polls after 1.5 s
            return host.getViewFor(widgetId).findViewById(R.id.pb).getVisibility() == View.GONE;
        });
    }

    @Test
    public void aConfiguredWidgetDrawsItsTilesAndATapSwitchesThroughTheCloud() throws Exception {
        signUp("ann@example.com", "pw");
        bindDevice(LAMP); // "Lamp", off
        SOGroupAddDelete group = new SOGroupAddDelete();
        // The group gets its server id from addGroup; the request below then lists the lamp in
        // addGroupDevices with an empty delete list.
        group.groupUniID = await(ServerApi.addGroup(new SOAddGroup())).uniID;
        group.groupName = "Upstairs";
        group.addGroupDevices = List.of(LAMP);
        group.deleteGroupDevices = new ArrayList<>();
        await(ServerApi.deleteGroup(group));
        SceneItem evening = new SceneItem("Evening", AppSettings.getInstance().getUserId());
        // The same string is the key the scene's picture is saved under below, which is what lets
        // the scene tile find and show it.
        evening.setFileMd5("3f2a9c01d4");
        SOSceneItem scene = await(ServerApi.saveScene(evening));
        SOSaveSceneDetailItem steps = new SOSaveSceneDetailItem();
        steps.sceneUniId = scene.sceneUniId;
        steps.sceneItems = List.of(new SOSceneDetailItem());
        steps.sceneItems.get(0).targetUniId = LAMP;
        // A single step aimed at the lamp; later in this test a tap on the scene turns the lamp
        // back on.
        steps.sceneItems.get(0).actionType = 1;
        steps.deleteSceneItems = new ArrayList<>();
        await(ServerApi.saveSceneItems(steps));
        AppSettings.getInstance().saveBitmap("3f2a9c01d4", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)); // the scene's picture, as the editor keeps it

        int widgetId = host.createWidget(WidgetProvider.class, R.layout.widget_layout_main_grid);
        WidgetManagerActivity setup = configure(widgetId);
        RecyclerView list = setup.findViewById(R.id.activity_widget_update_listView1);
        // Rows load asynchronously, so the wait is for an adapter and a bound row 5; rows 0, 2 and
        // 4 are section headers.
        idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(5) != null);
        for (int row : new int[]{1, 3, 5}) { // under the Devices, Groups and Scenes headers
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ll).performClick();
        }
        setup.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
        // Confirming finishes the screen asynchronously, so the result is read only after
        // isFinishing becomes true.
        idleUntil(setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The result intent must carry the widget id back with RESULT_OK, or a host would treat
        // the widget as not configured.
        assertEquals(widgetId, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        RemoteViewsService.RemoteViewsFactory tiles = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent().setData(Uri.fromParts("content", String.valueOf(widgetId), null)));
        tiles.onCreate();
        // One tile per selected row, in list order: device, group, scene.
        assertEquals(3, tiles.getCount());
        assertEquals("Lamp", ((TextView) tile(tiles, 0).findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals("Upstairs", ((TextView) tile(tiles, 1).findViewById(R.id.tv_item_name)).getText().toString());
        // The custom image shows only because a bitmap was saved under the scene's key.
        assertEquals(View.VISIBLE, tile(tiles, 2).findViewById(R.id.iv_custom).getVisibility()); // the scene's picture

        // All three taps act on the same lamp, so each expected state follows from the one before
        // it.
        tap(widgetId, 1); // the group, shown off, is switched on
        assertTrue(isOn(LAMP));
        tap(widgetId, 0); // the lamp, now on, is switched off
        assertFalse(isOn(LAMP));
        tap(widgetId, 2); // the scene switches it on again
        assertTrue(isOn(LAMP));
    }

    @Test
    public void aTapLeavesTheWidgetItsGridAdapterAndClickTemplateForTheHostToRebuildFrom() throws Exception {
        signUp("ann@example.com", "pw");
        bindDevice(LAMP); // "Lamp", off
        int widgetId = host.createWidget(WidgetProvider.class, R.layout.widget_layout_main_grid);
        WidgetManagerActivity setup = configure(widgetId);
        RecyclerView list = setup.findViewById(R.id.activity_widget_update_listView1);
        // Only the device row is needed here, so the wait stops at row 1.
        idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll).performClick(); // the lamp
        setup.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
        idleUntil(setup::isFinishing);

        tap(widgetId, 0); // the lamp is switched on
        assertTrue(isOn(LAMP));
        // the host rebuilds the widget from the views it was last given, as on a rotation
        host.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        GridView grid = host.getViewFor(widgetId).findViewById(R.id.gv);
        assertNotNull(grid.getOnItemClickListener()); // the click template, which sends taps to the provider
        assertNotNull(grid.getAdapter()); // the remote adapter, which draws the tiles from WidgetService
        // The count reaches 1 only after the remote adapter has loaded its tiles from
        // WidgetService.
        idleUntil(() -> grid.getAdapter().getCount() == 1);
    }

    @Test
    public void aDeviceTakenOffOneWidgetStaysOnAnotherWidgetThatHoldsIt() throws Exception {
        signUp("ann@example.com", "pw");
        bindDevice(LAMP);
        bindDevice("AABBCC000203");
        int first = host.createWidget(WidgetProvider.class, R.layout.widget_layout_main_grid);
        int second = host.createWidget(WidgetProvider.class, R.layout.widget_layout_main_grid);
        // both devices on each widget, then the first device taken off the first widget
        for (int[] step : new int[][]{{first, 1, 2}, {second, 1, 2}, {first, 1}}) {
            WidgetManagerActivity setup = configure(step[0]);
            RecyclerView list = setup.findViewById(R.id.activity_widget_update_listView1);
            // Waits for row 2, the last device row any step clicks.
            idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null);
            for (int i = 1; i < step.length; i++) {
                list.findViewHolderForAdapterPosition(step[i]).itemView.findViewById(R.id.ll).performClick();
            }
            setup.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
            idleUntil(setup::isFinishing);
        }
        // Pairs each widget with its expected tile count: the first widget kept one device and the
        // second kept both.
        for (int[] widgetAndTiles : new int[][]{{first, 1}, {second, 2}}) {
            RemoteViewsService.RemoteViewsFactory tiles = Robolectric.buildService(WidgetService.class).create().get()
                    .onGetViewFactory(new Intent().setData(Uri.fromParts("content", String.valueOf(widgetAndTiles[0]), null)));
            tiles.onCreate();
            assertEquals(widgetAndTiles[1], tiles.getCount());
        }
    }

    @Test
    public void withoutALoginTheWidgetCannotBeSetUp() {
        // No sign-up happens in this test, so there is no logged-in user when the configure screen
        // opens.
        WidgetManagerActivity setup = configure(host.createWidget(WidgetProvider.class, R.layout.widget_layout_main_grid));
        assertEquals(setup.getString(R.string.widget_first_login),
                ((TextView) setup.findViewById(R.id.activity_widget_update_tvNoDev)).getText().toString());
        // With no login, the confirm button is hidden, so a widget cannot be saved.
        assertEquals(View.GONE, setup.findViewById(R.id.activity_widget_update_btnConfirm).getVisibility());
    }
}
