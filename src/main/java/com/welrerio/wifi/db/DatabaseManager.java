/*
 * Gives every DAO the same writable SQLite connection and counts its users, so each operation
 * pairs its own open and close. getDatabase raises the count and reopens the connection when the
 * count was zero or the connection is closed. closeDatabase lowers the count and closes the
 * connection when it reaches zero. The nested Helper creates the schema the DAOs write to.
 */
package com.welrerio.wifi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrerio.wifi.Common.App;

/**
 * Shares one connection to the app's database among the DAOs: each getDatabase() is matched by a
 * closeDatabase(), and the connection closes when the last user is done.
 */
public class DatabaseManager {
    private static DatabaseManager instance;

    private SQLiteDatabase database;
    /**
     * Counts getDatabase calls not yet matched by closeDatabase. For example, two overlapping DAO
     * calls take it 0→1→2, and only the second release (1→0) closes the connection.
     */
    private int openCount;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Opens the connection for its first user.
     */
    public synchronized SQLiteDatabase getDatabase() {
        // openCount++ is the first operand, so it is always evaluated and the count rises even
        // when the connection is reused. A fresh Helper opens the database for the first user, or
        // when the previous connection is missing or already closed.
        if (openCount++ == 0 || database == null || !database.isOpen()) {
            database = new Helper(App.getContext()).getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // The openCount > 0 guard keeps an unmatched close from pushing the count below zero.
        if (openCount > 0 && --openCount == 0) {
            database.close();
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "app.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE WidgetConfiguration (uniId TEXT PRIMARY KEY, widgetId INTEGER, type INTEGER,"
                    + " childId TEXT, itemNo INTEGER, isOnline INTEGER, isOpen INTEGER, childName TEXT, valueKeep TEXT)");
            db.execSQL("CREATE TABLE SceneItemInfo (uniID TEXT PRIMARY KEY, sceneName TEXT, craeteDate INTEGER,"
                    + " defaultColor INTEGER, userUniId TEXT, fileMd5 TEXT, fileFormat TEXT)");
            db.execSQL("CREATE TABLE SceneDetailItem (uniId TEXT PRIMARY KEY, masterUniID TEXT, targetUniId TEXT,"
                    + " deviceType INTEGER, targetType INTEGER, recDate INTEGER, lastUpdateDate INTEGER, modeType INTEGER,"
                    + " value1 INTEGER, value2 INTEGER, value3 INTEGER, value4 INTEGER, value5 TEXT)");
            db.execSQL("CREATE TABLE TransactionInfo (transactionId TEXT PRIMARY KEY, orderId TEXT)");
            db.execSQL("CREATE TABLE WaitUploadDevName (macaddress TEXT PRIMARY KEY, deviceName TEXT)");
            db.execSQL("CREATE TABLE DeviceInfo (macAddress TEXT PRIMARY KEY, deviceType INTEGER, ledVersionNum INTEGER,"
                    + " firmwareVersion TEXT, deviceName TEXT, bound INTEGER, ble INTEGER, storedData TEXT)");
            db.execSQL("CREATE TABLE DeviceGroup (uniId TEXT PRIMARY KEY, name TEXT, remark TEXT, recDate INTEGER,"
                    + " expanded INTEGER, userUniId TEXT)");
            db.execSQL("CREATE TABLE GroupDevice (uniId TEXT PRIMARY KEY, groupUniId TEXT, macAddress TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
