/*
 * Stores DeviceRecord entries in the WidgetConfiguration table, keyed by uniId, where each row
 * ties a child id to a widget id and an item position. The overrides feed BaseDao, and the extra
 * methods delete or look up rows by widget id, child id or uniId. Every extra method takes the
 * database from DatabaseManager and calls closeDatabase after closing any cursor. One shared
 * instance is built lazily from the application context.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceRecord;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.db.DatabaseManager;

import java.util.ArrayList;

public class WidgetConfigurationDao extends  BaseDao<DeviceRecord> {

    private static volatile WidgetConfigurationDao instance;

    private WidgetConfigurationDao(Context context) {
        super(context);
    }

    //单例模式获取实例
    public static WidgetConfigurationDao getInstance() {
        if(instance == null) {
            synchronized (WidgetConfigurationDao.class) {
                if(instance == null) {
                    instance = new WidgetConfigurationDao(App.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    protected String getId(DeviceRecord model) {
        return model.getUniId();
    }

    @Override
    protected String getTableName() {
        return "WidgetConfiguration";
    }

    @Override
    protected String getIdColumn() {
        return "uniId";
    }

    @Override
    protected ContentValues toContentValues(DeviceRecord model) {
        ContentValues cv = new ContentValues();
        cv.put("uniId",model.getUniId());
        cv.put("widgetId",model.getWidgetId());
        cv.put("type",model.getType());
        cv.put("childId",model.getChildId());
        cv.put("itemNo",model.getItemNo());
        // Booleans go in through ContentValues, which SQLite keeps as 1 or 0;
        // cursorToConfiguration reads them back with getBoolean.
        cv.put("isOnline", model.isOnline());
        cv.put("isOpen", model.isOpen());
        cv.put("childName", model.getChildName());
        cv.put("valueKeep",model.getValueKeep());
        return cv;
    }

    /**
     * Expects the cursor on a row; the column names must match those written by toContentValues.
     */
    private DeviceRecord cursorToConfiguration(Cursor c){
        DeviceRecord config = new DeviceRecord();
        config.setUniId(getString("uniId",c));
        config.setWidgetId(getInt("widgetId",c));
        config.setType(getInt("type",c));
        config.setChildId(getString("childId",c));
        config.setItemNo(getInt("itemNo",c));
        config.setOnline(getBoolean("isOnline",c));
        config.setOpen(getBoolean("isOpen",c));
        config.setChildName(getString("childName",c));
        config.setValueKeep(getString("valueKeep",c));
        return config;
    }

    public void deleteByWidgetId(int id) {
        // The int id is concatenated straight into the SQL, so widget 7 runs DELETE FROM
        // WidgetConfiguration WHERE widgetId=7;.
        String sql = "DELETE FROM WidgetConfiguration WHERE widgetId="+id+";";
        DatabaseManager.getInstance().getDatabase().execSQL(sql);
        DatabaseManager.getInstance().closeDatabase();
    }

    public void deleteByChildId(String id) {
        // Removes every row for this child across all widgets, not just one widget.
        String sql = "DELETE FROM WidgetConfiguration WHERE childId=?";
        DatabaseManager.getInstance().getDatabase().execSQL(sql,new Object[]{String.valueOf(id)});
        DatabaseManager.getInstance().closeDatabase();
    }

    public ArrayList<DeviceRecord> queryByChildId(String id){
        ArrayList<DeviceRecord> lst = new ArrayList<DeviceRecord>();
        // One child may appear under several widgets, so this returns a list, empty when nothing
        // matches.
        String sql = "SELECT * FROM WidgetConfiguration WHERE childId=?";
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql,new String[]{String.valueOf(id)});

        while (cursor.moveToNext()) {
            DeviceRecord config = cursorToConfiguration(cursor);
            lst.add(config);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return lst;
    }

    public ArrayList<DeviceRecord> queryByWidgetId(int id){
        ArrayList<DeviceRecord> lst = new ArrayList<DeviceRecord>();
        // Sorted by itemNo ascending, so rows come back in their item order within the widget, for
        // example 0, 1, 2.
        String sql = "SELECT * FROM WidgetConfiguration WHERE widgetId="+id+" order by itemNo asc";
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql,null);

        while (cursor.moveToNext()) {
            DeviceRecord config = cursorToConfiguration(cursor);
            lst.add(config);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return lst;
    }

    public DeviceRecord queryByUniId(String id){
        String sql = "SELECT * FROM WidgetConfiguration WHERE uniId=?";
        DeviceRecord item = null;
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql,new String[]{String.valueOf(id)});

        // Only the first row is used, and null is returned when no row has this uniId.
        if (cursor.moveToNext()) {
            DeviceRecord config = cursorToConfiguration(cursor);
            item = config;
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return item;
    }
}
