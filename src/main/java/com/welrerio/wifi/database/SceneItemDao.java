/*
 * Stores SceneItem objects in the SceneItemInfo table, keyed by the uniID column. toContentValues
 * and cursorToItem must use the same column names, including the craeteDate spelling. The two
 * queries open the database through DatabaseManager, turn each cursor row into a SceneItem and
 * close the cursor and then the database before returning. One shared instance is built lazily
 * from the application context.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.db.DatabaseManager;

import java.util.ArrayList;

public class SceneItemDao extends BaseDao<SceneItem> {

    private static volatile SceneItemDao instance;

    private SceneItemDao(Context context) {
        super(context);
    }

    //单例模式获取实例
    public static SceneItemDao getInstance() {
        if(instance == null) {
            synchronized (SceneItemDao.class) {
                if(instance == null) {
                    instance = new SceneItemDao(App.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    protected String getId(SceneItem model) {
        return model.getUniId();
    }

    @Override
    protected String getTableName() {
        return "SceneItemInfo";
    }

    @Override
    protected String getIdColumn() {
        // The key column is spelled uniID here, matching the put in toContentValues.
        return "uniID";
    }

    @Override
    protected ContentValues toContentValues(SceneItem model) {
        ContentValues cv = new ContentValues();
        cv.put("uniID",model.getUniId());
        cv.put("sceneName",model.getSceneName());
        // The column name craeteDate is used as spelled in both write and read. The date is stored
        // as epoch milliseconds, so getCreateDate() must not return null.
        cv.put("craeteDate", model.getCreateDate().getTime());
        cv.put("defaultColor",model.getDefaultColor());
        cv.put("userUniId",model.getUserUniId());
        cv.put("fileMd5",model.getFileMd5());
        cv.put("fileFormat",model.getFileFormat());
        return cv;
    }

    /**
     * Expects the cursor already positioned on a row and looks each value up by column name, so
     * column order in the table does not matter.
     */
    private SceneItem cursorToItem(Cursor c) {
        SceneItem md = new SceneItem();
        md.setCreateDate(getDate("craeteDate",c));
        md.setDefaultColor(getInt("defaultColor",c));
        md.setSceneName(getString("sceneName",c));
        md.setUniId(getString("uniID",c));
        md.setUserUniId(getString("userUniId",c));
        md.setFileMd5(getString("fileMd5",c));
        md.setFileFormat(getString("fileFormat",c));
        return md;
    }


    public ArrayList<SceneItem> queryAll() {
        ArrayList<SceneItem> lst = new ArrayList<SceneItem>();
        String sql = "SELECT * FROM SceneItemInfo";
        // No placeholders, so selection args are null; this returns every scene regardless of
        // user.
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql,null);

        while (cursor.moveToNext()) {
            SceneItem md = cursorToItem(cursor);
            lst.add(md);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return lst;
    }

    public ArrayList<SceneItem> queryByUserId(String userId) {
        ArrayList<SceneItem> lst = new ArrayList<SceneItem>();
        String sql = "SELECT * FROM SceneItemInfo WHERE userUniId = ?";
        // A null userId becomes the text "null" through String.valueOf and matches no SQL NULL
        // rows.
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql,new String[]{String.valueOf(userId)});

        while (cursor.moveToNext()) {
            SceneItem md = cursorToItem(cursor);
            lst.add(md);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return lst;
    }
}
