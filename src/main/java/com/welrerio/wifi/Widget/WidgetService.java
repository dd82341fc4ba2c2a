/*
 * Supplies the tiles for each widget's grid. WidgetProvider binds the grid to this service with
 * the widget id in the intent data, and a GridRemoteViewsFactory loads that widget's DeviceRecords
 * from WidgetConfigurationDao. The factory reloads its list on creation and on every
 * onDataSetChanged, which the provider triggers after writing new state. For each tile, getViewAt
 * re-reads the record by uniId, picks a look by its type, and attaches a fill-in intent carrying
 * the tile position that the provider uses to find the tapped record.
 */
package com.welrerio.wifi.Widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import core.bitmap.util.ImageUtil;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceRecord;
import com.welrerio.wifi.database.WidgetConfigurationDao;

import java.io.File;
import java.util.ArrayList;

public class WidgetService extends RemoteViewsService {

    private static final String TAG = WidgetService.class.getSimpleName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewsFactory(this, intent);
    }

    private class GridRemoteViewsFactory implements RemoteViewsFactory {
        /******************************
         * 成员变量，创建模仿适配器必备
         ******************************/
        private Context context;
        private int widgetId;
        /**
         * This list is the only source for getCount and for the positions passed to getViewAt and
         * to the provider.
         */
        private ArrayList<DeviceRecord> items = new ArrayList<>();//实体类的集合
        private WidgetConfigurationDao dataStore;

        public GridRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            this.dataStore = WidgetConfigurationDao.getInstance();
            Uri data = intent.getData();
            // Reads the id back from the content:<id> data set in buildRemoteViews.
            this.widgetId = Integer.valueOf(data.getSchemeSpecificPart());
            Log.i(TAG, "GridRemoteViewsFactory: widgetId:" + widgetId);
        }

        //当您的 app 第一次创建 factory 时 调用 onCreate()方法
        @Override
        public void onCreate() {
            Log.i(TAG, "onCreate: ");
            items.clear();
            items.addAll(dataStore.queryByWidgetId(widgetId));
        }
        //调用 notifyAppWidgetViewDataChanged 方法时，最终会调用该方法
        @Override
        public void onDataSetChanged() {

            Log.i(TAG, "onDataSetChanged");
            items.clear();
            if (dataStore == null) {
                // onDestroy sets dataStore to null, so both reload paths fetch the DAO again
                // before using it.
                dataStore = WidgetConfigurationDao.getInstance();
            }
            items.addAll(dataStore.queryByWidgetId(widgetId));
            for (DeviceRecord item : items) {
                Log.i(TAG, "onDataSetChanged: widgetInfo:" + item.toString());
            }
        }

        @Override
        public int getCount() {
            Log.i(TAG, "getCount: "+items.size());
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; hasStableIds returns false, so the host does not
            // rely on ids to track tiles.
            return position;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.i(TAG, "getViewAt: " + position);
            RemoteViews views;
            DeviceRecord widgetInfo = items.get(position);
            if (dataStore == null) {
                dataStore = WidgetConfigurationDao.getInstance();
            }
            // The cached entry is used only for its uniId. The fresh query picks up changes the
            // provider has written through the DAO since the last reload, such as a flipped open
            // flag.
            widgetInfo = dataStore.queryByUniId(widgetInfo.getUniId());
            int type = widgetInfo.getType();

            // Create an intent to let the provider know which item/position you click on
            if (type == 1) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item);
                initDevice(widgetInfo, views);
            } else if (type == 2) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item);
                initGroup(widgetInfo, views);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item_scene);
                initScene(widgetInfo, views);
            }
            Intent clickIntent = new Intent();
            // This extra key must match the one the provider reads; the system merges this intent
            // into the template from buildRemoteViews, and the provider uses the position as the
            // list index.
            clickIntent.putExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", position);
            // This is the intent of the individual item.
            views.setOnClickFillInIntent(R.id.rl_root, clickIntent);

            return views;
        }
        //数据加载时显示的View
        @Override
        public RemoteViews getLoadingView() {
            // Uses the offline look with an empty label while a tile loads.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_grid_item);
            remoteViews.setImageViewResource(R.id.iv_item_icon, R.mipmap.img_btn_poweroffline);
            remoteViews.setInt(R.id.iv_item_icon, "setColorFilter", Color.argb(0, 0, 0, 0));
            remoteViews.setTextViewText(R.id.tv_item_name, "");
            return remoteViews;
        }

        /*************************
         * 以下两个回调方法与widget UI操作不太相关，所以处理比较简单
         ************************/
        //多少种item类型
        @Override
        public int getViewTypeCount() {
            // Matches the two layouts that getViewAt inflates.
            return 2;
        }
        //返回的数据是否是稳定的，所谓属于稳定的数据意味着item的id一致
        // item是不是同一个id始终一样
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onDestroy() {
            Log.i(TAG, "onDestroy: ");
            items.clear();
            dataStore = null;
        }

        /**
         * An online device gets the power icon, white when open and gray when closed; an offline
         * device gets the offline image with no tint.
         */
        private void initDevice(DeviceRecord widgetInfo, RemoteViews views) {
            Log.i(TAG, "initDevice: ");
            if (widgetInfo.isOnline()) {
                views.setImageViewResource(R.id.iv_item_icon, R.drawable.icon_power_on_white);
                if (widgetInfo.isOpen()) {
                    views.setInt(R.id.iv_item_icon, "setColorFilter", Color.WHITE);
                } else {
                    views.setInt(R.id.iv_item_icon, "setColorFilter", Color.GRAY);
                }
            } else {
                views.setImageViewResource(R.id.iv_item_icon, R.mipmap.img_btn_poweroffline);
                // ImageView.setColorFilter(int) applies SRC_ATOP, so a fully transparent colour
                // leaves the offline image in its own colours.
                views.setInt(R.id.iv_item_icon, "setColorFilter", Color.argb(0, 0, 0, 0));
            }
            views.setTextViewText(R.id.tv_item_name, widgetInfo.getChildName());
        }

        private void initGroup(DeviceRecord widgetInfo, RemoteViews views) {
            views.setImageViewResource(R.id.iv_item_icon, R.drawable.icon_group);
            // An open group keeps its icon's own colours, and a closed group is tinted gray.
            if (widgetInfo.isOpen()) {
                views.setInt(R.id.iv_item_icon, "setColorFilter", Color.TRANSPARENT);
            } else {
                views.setInt(R.id.iv_item_icon, "setColorFilter", Color.GRAY);
            }

            views.setTextViewText(R.id.tv_item_name, widgetInfo.getChildName());
        }

        private void initScene(DeviceRecord widgetInfo, RemoteViews views) {
            Log.i(TAG, "initScene: ");
            views.setTextViewText(R.id.tv_item_name, widgetInfo.getChildName());
            // valueKeep names a picture stored as <name>.png in the app's external Pictures
            // directory. The custom image is used only when the directory, the file and the loaded
            // bitmap are all present; it is rounded via ImageUtil.toRoundedBitmap with 16 dp
            // converted to pixels.
            if (!TextUtils.isEmpty(widgetInfo.getValueKeep())) {

                String picPath = widgetInfo.getValueKeep();
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File file = new File(dir, picPath + ".png");

                Bitmap bitmap = AppSettings.getInstance().loadBitmap(picPath, dir);
                if (dir != null && file.exists() && bitmap != null) {
                    views.setImageViewBitmap(R.id.iv_custom, ImageUtil.toRoundedBitmap(bitmap, App.getInstance().dpToPx(16.0F)));
                    views.setViewVisibility(R.id.tv_default, View.GONE);
                    views.setViewVisibility(R.id.iv_custom, View.VISIBLE);
                } else {
                    initTextDefault(widgetInfo, views);
                }
            } else {
                initTextDefault(widgetInfo, views);
            }

        }

        /**
         * Shows the first character of the name instead of a picture, so "Living" shows "L" and an
         * empty name shows nothing.
         */
        private void initTextDefault(DeviceRecord widgetInfo, RemoteViews views) {
            views.setViewVisibility(R.id.tv_default, View.VISIBLE);
            views.setViewVisibility(R.id.iv_custom, View.GONE);
            String picName = "";
            if (widgetInfo.getChildName().length() > 0) {
                picName = widgetInfo.getChildName().substring(0,1);
            }
            views.setTextViewText(R.id.tv_default, picName);

        }
    }
}
