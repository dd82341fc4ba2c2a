package com.welrerio.wifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * Stores one model type in one table keyed by one text column. Subclasses name the table, the key
 * and the columns; dates are kept as epoch milliseconds and booleans as 1 or 0.
 */
public abstract class BaseDao<T> {

    protected BaseDao(Context context) {
    }

    protected abstract String getId(T model);

    protected abstract String getTableName();

    protected abstract String getIdColumn();

    protected abstract ContentValues toContentValues(T model);

    protected String getString(String column, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    protected int getInt(String column, Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    protected boolean getBoolean(String column, Cursor cursor) {
        return getInt(column, cursor) != 0;
    }

    protected Date getDate(String column, Cursor cursor) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    /**
     * Stores the model: its row is added, or replaced when one has its id.
     */
    public void save(T model) {
        insert(model);
    }

    /**
     * Adds the model's row, replacing a row with the same id.
     */
    public void insert(T model) {
        DatabaseManager.getInstance().getDatabase().insertWithOnConflict(getTableName(), null,
                toContentValues(model), SQLiteDatabase.CONFLICT_REPLACE);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Changes the row with the model's id; there is nothing to change when no row has it.
     */
    public void update(T model) {
        DatabaseManager.getInstance().getDatabase().update(getTableName(), toContentValues(model),
                getIdColumn() + "=?", new String[]{getId(model)});
        DatabaseManager.getInstance().closeDatabase();
    }

    public void delete(String id) {
        DatabaseManager.getInstance().getDatabase().delete(getTableName(), getIdColumn() + "=?", new String[]{id});
        DatabaseManager.getInstance().closeDatabase();
    }
}
