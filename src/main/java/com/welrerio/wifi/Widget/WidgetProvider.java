/*
 * Runs a home-screen widget that shows a grid of configured records and turns a tap on a tile into
 * server requests. buildRemoteViews binds the grid to WidgetService and installs one broadcast
 * template per widget. A tapped tile's position comes back to onReceive, which shows the progress
 * bar, looks up the tapped record and starts one of three callback chains chosen by the record's
 * type. Each chain writes the new open or online state through WidgetConfigurationDao, then hides
 * the progress bar and calls notifyDataChanged so the service reloads the tiles from the same DAO,
 * on success and on error alike.
 */
package com.welrerio.wifi.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import common.utils.hex.HexUtil;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceRecord;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.Models.WidgetResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.database.WidgetConfigurationDao;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = WidgetProvider.class.getSimpleName();

    /**
     * Holds the views from the most recent buildRemoteViews call; each call replaces it, and every
     * caller uses the returned object rather than reading this field.
     */
    private RemoteViews views;

    /**
     * Builds a complete widget, meaning the grid adapter plus the click template. updateWidget,
     * showLoading and hideLoading all start from this, so each full update keeps the grid bound
     * and clickable.
     */
    public RemoteViews buildRemoteViews(int appWidgetId, Context context) {
        // Get reference to RemoteViews
        views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_main_grid);

        Intent serviceIntent = new Intent(context, WidgetService.class);
        // Putting the widget id in the intent data makes the service intents of two widgets differ
        // under Intent.filterEquals, so each widget gets its own factory. WidgetService parses the
        // id back from the scheme-specific part, e.g. content:42 gives 42.
        Uri data = Uri.fromParts("content", String.valueOf(appWidgetId), null);
        serviceIntent.setData(data);
        views.setRemoteAdapter(R.id.gv, serviceIntent);

        // The action string must match the one onReceive tests for, and the widget id extra tells
        // onReceive which widget's records to read.
        Intent toastIntent = new Intent("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION");
        toastIntent.setClass(context, WidgetProvider.class);
        toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using appWidgetId as the request code keeps one PendingIntent per widget.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_MUTABLE lets the system merge each
        // tile's fill-in intent, which carries the position extra, into this template.
        final PendingIntent clickPendingIntentTemplate = PendingIntent
                .getBroadcast(context, appWidgetId, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.gv, clickPendingIntentTemplate);
        return views;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG, "onDeleted: ");
        // Removes the stored records of every deleted widget, so the DAO keeps no records for
        // widgets that no longer exist.
        WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();
        for (int appWidgetId : appWidgetIds) {
            dao.deleteByWidgetId(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("widget","onReceive : "+intent.getAction());
        // A broadcast with no action is dropped here and never reaches super.onReceive.
        if (action == null) return;
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();
        //对应的widgetProvider微件的id
        final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.i("widget","id"+widgetId);
        if (action.equals("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION")) {
            // The progress bar is shown before any work, so every branch below must end in
            // hideLoading to clear it.
            showLoading(appWidgetManager, widgetId, context);
            App.getInstance().ensureInitialized();
            //获取id
            int viewIndex = intent.getIntExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", 0);
            // The tile position indexes the list from queryByWidgetId, the same query
            // WidgetService fills its items from, so both must return records in the same order.
            ArrayList<DeviceRecord> devices = dao.queryByWidgetId(widgetId);
            DeviceRecord device = devices.get(viewIndex);

            if (device.getType() == 1) {//设备
                //点击事件
                toggleTypeOne(device, dao, appWidgetManager, context);
            }
            else if (device.getType() == 2) {//组
                //点击事件
                toggleTypeTwo(device, dao, appWidgetManager, context);
            }
            else if (device.getType() == 3) {//场景
                //点击事件
                toggleTypeThree(device, dao, appWidgetManager, context);
            }
            else {
                // Any other type only clears the progress bar: no server call is made and the
                // tiles are not reloaded.
                hideLoading(appWidgetManager, widgetId, context);
            }
        }
        else if (action.equals("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS")) {

        }
        // Lets the base class dispatch the standard widget actions, such as update and deleted, to
        // onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.i("widget", "onUpdate: ");
        // Each widget is rebuilt with fresh full views.
        for (int appWidgetId : appWidgetIds) {
            Log.i("widget", "onUpdate widgetId: " + appWidgetId);
            updateWidget(appWidgetManager, appWidgetId, context);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(appWidgetId, context));
    }

    /**
     * Runs a scene by its child id. On success, handleAllowResponse refreshes the devices that the
     * response lists in allow, without changing this record's open flag.
     */
    private void toggleTypeThree(final DeviceRecord device, final WidgetConfigurationDao dao, final AppWidgetManager appWidgetManager, final Context context) {
        ServerApi.manipulateScene(device.getChildId()).subscribe(response -> handleAllowResponse(dao, device, context, appWidgetManager, response), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                showError(context, e);
                hideLoading(appWidgetManager, device.getWidgetId(), context);
                notifyDataChanged(appWidgetManager, device.getWidgetId(), context);
            }
        });
    }

    /**
     * Sends the group the opposite of its stored open flag; stored open=true sends false. On
     * success, handleToggleAllow flips the stored flag to match.
     */
    private void toggleTypeTwo(final DeviceRecord device, final WidgetConfigurationDao dao, final AppWidgetManager appWidgetManager, final Context context){
        ServerApi.manipulateGroup(device.getChildId(),!device.isOpen()).subscribe(response -> handleToggleAllow(device,dao,context,appWidgetManager,response), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                showError(context, e);
                hideLoading(appWidgetManager, device.getWidgetId(), context);
                notifyDataChanged(appWidgetManager, device.getWidgetId(), context);
            }
        });
    }

    /**
     * Works in two steps: it first queries the device's current state, then applyDeviceState sends
     * the power command. A failed query marks the record offline, so its tile shows the offline
     * icon after the reload.
     */
    private void toggleTypeOne(final DeviceRecord device, final WidgetConfigurationDao dao, final AppWidgetManager appWidgetManager, final Context context) {
        ServerApi.sendHexRequest(device.getChildId(), ProtocolCodec.buildStateQuery(), 14).subscribe(s -> applyDeviceState(device, dao, appWidgetManager, context, s), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                device.setOnline(false);
                dao.update(device);
                showError(context, e);
                hideLoading(appWidgetManager, device.getWidgetId(), context);
                notifyDataChanged(appWidgetManager, device.getWidgetId(), context);
            }
        });
    }

    /**
     * Flips the stored flag once the power command succeeds. The command targeted the opposite of
     * the queried power state, so the flag ends up matching it: a device that reported on is sent
     * off, and open becomes false.
     */
    private void onToggleDone(DeviceRecord device, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context, Boolean flag) {
        device.setOpen(!device.isOpen());
        dao.update(device);
        hideLoading(appWidgetManager, device.getWidgetId(), context);
        notifyDataChanged(appWidgetManager, device.getWidgetId(), context);
    }

    /**
     * Decodes the hex reply into a DeviceState and builds the model for its device type to read
     * isPowerOn. It stores the real power state and online=true before the command, so
     * sendPowerCommand toggles from what the device reported rather than from the stored flag.
     */
    private void applyDeviceState(DeviceRecord device, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context, String hexState) {
        DeviceState state = ProtocolCodec.StateDecoder.decode(HexUtil.hexToBytes(hexState), true);
        BaseDeviceInfo deviceInfo = DeviceFactory.createDevice(state.getDeviceType(), null);
        deviceInfo.setDeviceState(state);
        device.setOpen(deviceInfo.isPowerOn());
        device.setOnline(true);
        dao.update(device);
        sendPowerCommand(device, dao, appWidgetManager, context);
    }

    /**
     * Computes the allowed list now from the current DAO records. The follow-up runs after 1500 ms
     * on the app handler, and the progress bar stays visible meanwhile.
     */
    private void handleAllowResponse(final WidgetConfigurationDao dao, final DeviceRecord device, final Context context, final AppWidgetManager appWidgetManager, final WidgetResponse response) {
        ArrayList<DeviceRecord> devices = dao.queryByWidgetId(device.getWidgetId());
        final ArrayList<DeviceRecord> list = filterAllowedDevices(response.allow, devices);

        App.getHandler().postDelayed(new Runnable() {
            public void run() {
                handleDeviceResponse(response, context, list, device, dao, appWidgetManager);
            }
        }, 1500L);
    }

    /**
     * Shows the server's error text when there is one, but still refreshes the listed devices,
     * starting at index 0.
     */
    private void handleDeviceResponse(WidgetResponse response, Context context, ArrayList<DeviceRecord> devices, DeviceRecord device, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager) {
        if (!TextUtils.isEmpty(response.errorInfo)) {
            Toast.makeText(context, response.errorInfo, Toast.LENGTH_SHORT).show();
        }
        updateNextWidget(devices, 0, device.getWidgetId(), dao, appWidgetManager, context);
    }

    /**
     * The flip is saved before the delay and whether or not errorInfo is set, so the group tile
     * shows the new state when the tiles reload.
     */
    private void handleToggleAllow(final DeviceRecord device, final WidgetConfigurationDao dao, final Context context, final AppWidgetManager appWidgetManager, final WidgetResponse response) {
        device.setOpen(!device.isOpen());
        dao.update(device);
        ArrayList<DeviceRecord> allDevices = dao.queryByWidgetId(device.getWidgetId());
        final ArrayList<DeviceRecord> recordList = WidgetProvider.this.filterAllowedDevices(response.allow, allDevices);
        App.getHandler().postDelayed(new Runnable() {
            public void run() {
                handleToggleResponse(response, context, recordList, device, dao, appWidgetManager);
            }
        }, 1500L);
    }

    private void handleToggleResponse(WidgetResponse response, Context context, ArrayList<DeviceRecord> devices, DeviceRecord device, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager) {
        if (!TextUtils.isEmpty(response.errorInfo)) {
            Toast.makeText(context, response.errorInfo, Toast.LENGTH_SHORT).show();
        }
        updateNextWidget(devices, 0, device.getWidgetId(), dao, appWidgetManager, context);
    }

    /**
     * Decodes the reply the same way as applyDeviceState, but instead of sending a command it
     * moves on to the next index of the allowed list.
     */
    private void onDeviceStateReceived(DeviceRecord device, WidgetConfigurationDao dao, ArrayList<DeviceRecord> allowedDevices, int currentIndex, int widgetId, AppWidgetManager appWidgetManager, Context context, String hexState) {
        DeviceState state = ProtocolCodec.StateDecoder.decode(HexUtil.hexToBytes(hexState), true);
        BaseDeviceInfo deviceInfo = DeviceFactory.createDevice(state.getDeviceType(), null);
        deviceInfo.setDeviceState(state);
        device.setOpen(deviceInfo.isPowerOn());
        device.setOnline(true);
        dao.update(device);
        updateNextWidget(allowedDevices, currentIndex + 1, widgetId, dao, appWidgetManager, context);
    }

    /**
     * Queries the allowed devices one at a time, each request started from the previous callback;
     * a failed query skips that device and leaves its record unchanged. With two entries, index 0
     * succeeds and is saved, index 1 fails, and index 2 ends the chain. An empty list ends at
     * once, and only the end hides the progress bar and reloads the tiles.
     */
    private void updateNextWidget(final ArrayList<DeviceRecord> allowList, final int currentIndex, final int widgetId, final WidgetConfigurationDao dao, final AppWidgetManager appWidgetManager, final Context context) {
        if (currentIndex < allowList.size()) {
            final DeviceRecord deviceRecord = allowList.get(currentIndex);
            ServerApi.sendHexRequest(deviceRecord.getChildId(), ProtocolCodec.buildStateQuery(), 14).subscribe(s -> onDeviceStateReceived(deviceRecord, dao, allowList, currentIndex, widgetId, appWidgetManager, context, s), new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException e) {
                    updateNextWidget(allowList, currentIndex + 1, widgetId, dao, appWidgetManager, context);
                }
            });
        }
        else {
            hideLoading(appWidgetManager, widgetId, context);
            notifyDataChanged(appWidgetManager, widgetId, context);
        }
    }

    /**
     * Keeps type-1 records whose child id equals an allow entry, ignoring case, so "aa:bb" matches
     * "AA:BB". The output follows the order of allow; an entry matching two records adds both, and
     * a repeated entry adds its records again. A null allow gives an empty list, which ends the
     * refresh chain immediately.
     */
    private ArrayList<DeviceRecord> filterAllowedDevices(List<String> allow, ArrayList<DeviceRecord> devices) {
        ArrayList<DeviceRecord> list = new ArrayList<>();
        if (allow == null) {
            return list;
        }
        for (String macAddr : allow) {
            for (DeviceRecord device : devices) {
                if (device.getType() == 1 && macAddr.equalsIgnoreCase(device.getChildId())) {
                    list.add(device);
                }
            }
        }
        return list;
    }

    private void sendPowerCommand(final DeviceRecord deviceRecord, final WidgetConfigurationDao dao, final AppWidgetManager appWidgetManager, final Context context) {
        // The target power is the opposite of isOpen, which applyDeviceState has just set from the
        // device's reported state.
        byte[] comm = ProtocolCodec.buildPowerCommand(!deviceRecord.isOpen(), false);
        ArrayList<SODataCommandItem> commandItems = new ArrayList<>();
        SODataCommandItem item = new SODataCommandItem();
        // Sends a single-item batch keyed by the record's child id, with the command hex-encoded.
        item.macAddress = deviceRecord.getChildId();
        item.hexData = HexUtil.bytesToHex(comm);
        commandItems.add(item);

        ServerApi.sendCommandBatch(commandItems).subscribe(result -> onToggleDone(deviceRecord, dao, appWidgetManager, context, result), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                showError(context, e);
                hideLoading(appWidgetManager, deviceRecord.getWidgetId(), context);
                notifyDataChanged(appWidgetManager, deviceRecord.getWidgetId(), context);
            }
        });
    }

    private void notifyDataChanged(AppWidgetManager appWidgetManager, int widgetId, Context context) {
        // Makes the factory for the grid gv run onDataSetChanged, which re-reads the records from
        // the DAO.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.gv);
    }

    private void hideLoading(AppWidgetManager appWidgetManager, int widgetId, Context context) {
        // The full views, adapter and click template included, so the host keeps a working grid.
        RemoteViews remoteViews = buildRemoteViews(widgetId, context);
        remoteViews.setViewVisibility(R.id.pb, View.GONE);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    private void showError(Context context, RequestErrorException e) {
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void showLoading(AppWidgetManager appWidgetManager, int widgetId, Context context) {
        // Rebuilds the full views rather than changing only the progress bar, because
        // updateAppWidget replaces the whole widget and would otherwise drop the adapter and the
        // click template.
        RemoteViews remoteViews = buildRemoteViews(widgetId, context);
        remoteViews.setViewVisibility(R.id.pb, View.VISIBLE);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }
}
