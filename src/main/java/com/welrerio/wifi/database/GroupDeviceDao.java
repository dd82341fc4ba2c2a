/*
 * Maps GroupDeviceItem rows of the GroupDevice table, one per group and MAC pair, on top of
 * BaseDao's save, update and delete by uniId. The two extra methods select and delete by
 * groupUniId. Like BaseDao's methods, each borrows the shared connection from DatabaseManager and
 * hands it back with closeDatabase.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.GroupDeviceItem;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.db.DatabaseManager;

import java.util.ArrayList;

/**
 * Stores which device (by MAC address) belongs to which group, in table GroupDevice.
 */
public class GroupDeviceDao extends BaseDao<GroupDeviceItem> {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still build one
     * instance bound to the application context.
     */
    private static GroupDeviceDao instance;

    private GroupDeviceDao(Context context) {
        super(context);
    }

    public static synchronized GroupDeviceDao getInstance() {
        if (instance == null) {
            instance = new GroupDeviceDao(App.getContext());
        }
        return instance;
    }

    @Override
    protected String getId(GroupDeviceItem model) {
        return model.getUniId();
    }

    @Override
    protected String getTableName() {
        return "GroupDevice";
    }

    @Override
    protected String getIdColumn() {
        return "uniId";
    }

    @Override
    protected ContentValues toContentValues(GroupDeviceItem model) {
        ContentValues cv = new ContentValues();
        // These keys must match the GroupDevice columns created in DatabaseManager, because
        // insertWithOnConflict writes them by column name.
        cv.put("uniId", model.getUniId());
        cv.put("groupUniId", model.getGroupUniId());
        cv.put("macAddress", model.getMacAddress());
        return cv;
    }

    public ArrayList<GroupDeviceItem> queryByGroupId(String groupUniId) {
        ArrayList<GroupDeviceItem> list = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance().getDatabase()
                .rawQuery("SELECT * FROM GroupDevice WHERE groupUniId=?", new String[]{groupUniId});
        while (cursor.moveToNext()) {
            GroupDeviceItem item = new GroupDeviceItem();
            item.setUniId(getString("uniId", cursor));
            item.setGroupUniId(getString("groupUniId", cursor));
            item.setMacAddress(getString("macAddress", cursor));
            list.add(item);
        }
        // The cursor is read fully and closed before closeDatabase, because releasing the last
        // user also closes the connection the cursor reads from.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    public void deleteByGroupId(String groupUniId) {
        DatabaseManager.getInstance().getDatabase().delete("GroupDevice", "groupUniId=?", new String[]{groupUniId});
        DatabaseManager.getInstance().closeDatabase();
    }
}
