/*
 * Maps SceneDetailItem objects to rows of the SceneDetailItem table and back, keyed by uniId, and
 * groups rows under a parent through the masterUniID column. The overrides give BaseDao the table,
 * the key column and the row values. The query and the delete open the database through
 * DatabaseManager and call closeDatabase once the cursor or statement is done. One shared instance
 * is built lazily from the application context.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.db.DatabaseManager;

import java.util.ArrayList;

public class SceneDetailItemDao extends BaseDao<SceneDetailItem> {
    /**
     * volatile so that a thread seeing a non-null reference also sees the fully constructed object
     * under double-checked locking.
     */
    private static volatile SceneDetailItemDao instance;

    private SceneDetailItemDao(Context context) {
        super(context);
    }

    //单例模式获取实例
    public static SceneDetailItemDao getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if(instance == null) {
            synchronized (SceneDetailItemDao.class) {
                if(instance == null) {
                    instance = new SceneDetailItemDao(App.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    protected String getId(SceneDetailItem model) {
        return model.uniId;
    }

    @Override
    protected String getTableName() {
        return "SceneDetailItem";
    }

    @Override
    protected String getIdColumn() {
        return "uniId";
    }

    @Override
    protected ContentValues toContentValues(SceneDetailItem model) {
        ContentValues cv = new ContentValues();
        // Column names differ from field names: masterUniId goes to masterUniID, actionType to
        // modeType, and firstValue through jsonData to value1 through value5. cursorToItem reads
        // the same names, so renaming a column means changing both methods.
        cv.put("uniId",model.uniId);
        cv.put("masterUniID",model.masterUniId);
        cv.put("targetUniId",model.targetUniId);
        cv.put("deviceType",model.deviceType);
        cv.put("targetType",model.targetType);
        // Dates are stored as epoch milliseconds, so recDate and lastUpdateDate must be non-null
        // or getTime() throws NullPointerException.
        cv.put("recDate",model.recDate.getTime());
        cv.put("lastUpdateDate",model.lastUpdateDate.getTime());
        cv.put("modeType",model.actionType);
        cv.put("value1",model.firstValue);
        cv.put("value2",model.secondValue);
        cv.put("value3",model.thirdValue);
        cv.put("value4",model.fourthValue);
        cv.put("value5",model.jsonData);

        return cv;
    }

    private SceneDetailItem cursorToItem(Cursor c) {
        SceneDetailItem md = new SceneDetailItem();
        md.uniId = getString("uniId",c);
        md.masterUniId = getString("masterUniID",c);
        md.targetUniId = getString("targetUniId",c);
        md.deviceType = getInt("deviceType",c);
        md.targetType = getInt("targetType",c);
        md.actionType = getInt("modeType",c);
        md.firstValue = getInt("value1",c);
        md.secondValue = getInt("value2",c);
        md.thirdValue = getInt("value3",c);
        md.fourthValue = getInt("value4",c);
        md.jsonData = getString("value5",c);
        md.lastUpdateDate = getDate("lastUpdateDate",c);
        md.recDate = getDate("recDate",c);
        return md;
    }

    public ArrayList<SceneDetailItem> queryByMasterId(String masterId) {
        String sql = "SELECT * FROM SceneDetailItem  WHERE masterUniID=?";
        // String.valueOf turns a null masterId into the text "null", so a null id matches only
        // rows holding that literal text, not SQL NULL.
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql,new String[]{String.valueOf(masterId)});

        ArrayList<SceneDetailItem> items = new ArrayList<>();
        // No matching rows gives an empty list, never null.
        while (cursor.moveToNext()) {
            items.add(cursorToItem(cursor));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return items;
    }

    public void deleteByMasterId(String uniId) {
        // Removes every detail row under the given parent, not the row whose own uniId equals the
        // argument.
        String sql = "DELETE FROM SceneDetailItem WHERE masterUniID=?;";
        DatabaseManager.getInstance().getDatabase().execSQL(sql,new Object[]{String.valueOf(uniId)});
        DatabaseManager.getInstance().closeDatabase();
    }
}
