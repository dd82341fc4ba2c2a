/*
 * Persists TransactionInfo pairs of a transaction id and an order id in the TransactionInfo table,
 * keyed by transactionId. BaseDao gets the table, the key and the two-column row mapping from the
 * overrides. deleteById and queryById run SQL directly on the database from DatabaseManager, and
 * queryById closes the cursor and then the database before returning. A lazily created shared
 * instance uses the application context.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.TransactionInfo;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.db.DatabaseManager;

public class TransactionDao extends BaseDao<TransactionInfo> {

    private static TransactionDao instance;

    public TransactionDao(Context context) {
        super(context);
    }

    public static TransactionDao getInstance() {
        if(instance == null) {
            synchronized (TransactionDao.class) {
                if(instance == null) {
                    instance = new TransactionDao(App.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    protected String getId(TransactionInfo model) {
        return model.getTransactionId();
    }

    @Override
    protected String getTableName() {
        return "TransactionInfo";
    }

    @Override
    protected String getIdColumn() {
        return "transactionId";
    }

    @Override
    protected ContentValues toContentValues(TransactionInfo model) {
        ContentValues cv = new ContentValues();
        // Only these two columns are written, and cursorToTransaction reads back the same two.
        cv.put("transactionId",model.getTransactionId());
        cv.put("orderId",model.getOrderId());

        return cv;
    }

    public void deleteById(String id){
        String sql = "DELETE FROM TransactionInfo WHERE transactionId=?;";
        // A parameterised delete by key; an id with no matching row simply deletes nothing.
        DatabaseManager.getInstance().getDatabase().execSQL(sql,new Object[]{String.valueOf(id)});
    }

    private TransactionInfo cursorToTransaction(Cursor c) {
        TransactionInfo ti = new TransactionInfo();
        ti.setTransactionId(getString("transactionId",c));
        ti.setOrderId(getString("orderId",c));
        return ti;
    }

    public TransactionInfo queryById(String id) {
        String sql = "SELECT * FROM TransactionInfo WHERE transactionId=?";
        TransactionInfo item = null;
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql,new String[]{String.valueOf(id)});
        // Only the first row is read; with no match the method returns null, so callers must
        // handle a missing transaction.
        if (cursor.moveToNext()) {
            item = cursorToTransaction(cursor);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return item;
    }
}
