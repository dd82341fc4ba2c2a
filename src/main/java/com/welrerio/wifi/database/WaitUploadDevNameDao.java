/*
 * Persists SODeviceNameInfo records, a MAC address with a device name, to the WaitUploadDevName
 * table, keyed by the macaddress column. It adds no queries of its own and only supplies the
 * table, key and row mapping to BaseDao. One instance is built lazily from the application
 * context.
 */
package com.welrerio.wifi.database;

import android.content.ContentValues;
import android.content.Context;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.db.BaseDao;

public class WaitUploadDevNameDao extends  BaseDao<SODeviceNameInfo>  {

    private static volatile WaitUploadDevNameDao instance;

    private WaitUploadDevNameDao(Context context) {
        super(context);
    }

    //单例模式获取实例
    public static WaitUploadDevNameDao getInstance() {
        if(instance == null) {
            synchronized (WaitUploadDevNameDao.class) {
                if(instance == null) {
                    instance = new WaitUploadDevNameDao(App.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    protected String getId(SODeviceNameInfo model) {
        // The MAC address is the key, so two records with the same address share one key.
        return model.macAddress;
    }

    @Override
    protected String getTableName() {
        return "WaitUploadDevName";
    }

    @Override
    protected String getIdColumn() {
        return "macaddress";
    }

    @Override
    protected ContentValues toContentValues(SODeviceNameInfo model) {
        ContentValues cv = new ContentValues();
        cv.put("macaddress", model.macAddress);
        cv.put("deviceName", model.deviceName);
        return cv;
    }
}
