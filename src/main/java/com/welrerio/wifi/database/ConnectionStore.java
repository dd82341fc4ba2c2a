/*
 * Maps DeviceGroup objects to and from rows of table DeviceGroup: the overrides give the table,
 * the id column uniId and the ContentValues for a group. queryByUserId reads rows back by hand
 * with raw SQL and the same column names, so a column added to toContentValues needs a matching
 * line there. One instance, built on the application context, is shared through getInstance.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.db.DatabaseManager;

import java.util.ArrayList;

/**
 * Stores each account's device groups in table DeviceGroup; their members are in GroupDeviceDao.
 */
public class ConnectionStore extends BaseDao<DeviceGroup> {

    private static ConnectionStore instance;

    private ConnectionStore(Context context) {
        super(context);
    }

    /**
     * synchronized so two threads calling it first at the same moment cannot each build an
     * instance.
     */
    public static synchronized ConnectionStore getInstance() {
        if (instance == null) {
            instance = new ConnectionStore(App.getContext());
        }
        return instance;
    }

    @Override
    protected String getId(DeviceGroup model) {
        return model.getUniId();
    }

    @Override
    protected String getTableName() {
        return "DeviceGroup";
    }

    @Override
    protected String getIdColumn() {
        return "uniId";
    }

    @Override
    protected ContentValues toContentValues(DeviceGroup model) {
        ContentValues cv = new ContentValues();
        cv.put("uniId", model.getUniId());
        cv.put("name", model.getName());
        cv.put("remark", model.getRemark());
        cv.put("recDate", model.getRecDate());
        // The boolean is stored through ContentValues; queryByUserId reads it back with
        // getBoolean.
        cv.put("expanded", model.isExpanded());
        cv.put("userUniId", model.getUserUniId());
        return cv;
    }

    /**
     * The account's groups, oldest first.
     */
    public ArrayList<DeviceGroup> queryByUserId(String userUniId) {
        ArrayList<DeviceGroup> list = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance().getDatabase()
                .rawQuery("SELECT * FROM DeviceGroup WHERE userUniId=? ORDER BY recDate", new String[]{String.valueOf(userUniId)});
        while (cursor.moveToNext()) {
            DeviceGroup group = new DeviceGroup();
            group.setUniId(getString("uniId", cursor));
            group.setName(getString("name", cursor));
            group.setRemark(getString("remark", cursor));
            // Read as a long so the stored time keeps its full range; getColumnIndexOrThrow throws
            // if the column is missing.
            group.setRecDate(cursor.getLong(cursor.getColumnIndexOrThrow("recDate")));
            group.setExpanded(getBoolean("expanded", cursor));
            group.setUserUniId(getString("userUniId", cursor));
            list.add(group);
        }
        cursor.close();
        // Each read pairs getDatabase with closeDatabase on the shared DatabaseManager.
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }
}
