/*
 * Maps DeviceInfo objects to rows of table DeviceInfo keyed by macAddress; the overrides give the
 * table, the id column and the ContentValues for writes. Reads go through query, which runs raw
 * SQL, turns each row into a DeviceInfo with cursorToItem and closes the cursor and the shared
 * database before returning. toContentValues and cursorToItem list the same eight columns, so they
 * have to change together. One instance, built on the application context, is shared through
 * getInstance.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.db.DatabaseManager;

import java.util.ArrayList;

/**
 * Stores the devices added on this phone in table DeviceInfo, one row per MAC address.
 */
public class DeviceDao extends BaseDao<DeviceInfo> {

    private static DeviceDao instance;

    private DeviceDao(Context context) {
        super(context);
    }

    /**
     * synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized DeviceDao getInstance() {
        if (instance == null) {
            instance = new DeviceDao(App.getContext());
        }
        return instance;
    }

    @Override
    protected String getId(DeviceInfo model) {
        return model.getMacAddress();
    }

    @Override
    protected String getTableName() {
        return "DeviceInfo";
    }

    @Override
    protected String getIdColumn() {
        return "macAddress";
    }

    @Override
    protected ContentValues toContentValues(DeviceInfo model) {
        ContentValues cv = new ContentValues();
        cv.put("macAddress", model.getMacAddress());
        cv.put("deviceType", model.getDeviceType());
        cv.put("ledVersionNum", model.getLedVersionNum());
        cv.put("firmwareVersion", model.getFirmwareVersion());
        cv.put("deviceName", model.getDeviceName());
        // Both flags are written as booleans and read back with getBoolean in cursorToItem.
        cv.put("bound", model.isBound());
        cv.put("ble", model.isBle());
        cv.put("storedData", model.getStoredData());
        return cv;
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter.
     */
    private DeviceInfo cursorToItem(Cursor c) {
        DeviceInfo info = new DeviceInfo();
        info.setMacAddress(getString("macAddress", c));
        info.setDeviceType(getInt("deviceType", c));
        info.setLedVersionNum(getInt("ledVersionNum", c));
        info.setFirmwareVersion(getString("firmwareVersion", c));
        info.setDeviceName(getString("deviceName", c));
        info.setBound(getBoolean("bound", c));
        info.setBle(getBoolean("ble", c));
        info.setStoredData(getString("storedData", c));
        return info;
    }

    /**
     * args may be null for SQL without placeholders, as queryAll passes; the cursor and then the
     * database are closed before the list is returned.
     */
    private ArrayList<DeviceInfo> query(String sql, String[] args) {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            list.add(cursorToItem(cursor));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * The stored device with this MAC address, or null.
     */
    public DeviceInfo findByMacAddress(String macAddress) {
        ArrayList<DeviceInfo> list = query("SELECT * FROM DeviceInfo WHERE macAddress=?", new String[]{macAddress});
        // When more than one row matches, the first one the query returns is used.
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<DeviceInfo> queryAll() {
        // There is no ORDER BY, so the order is whatever SQLite returns.
        return query("SELECT * FROM DeviceInfo", null);
    }
}
