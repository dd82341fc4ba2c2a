package com.welrerio.wifi.Device.symphony;

import android.app.Activity;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.capability.DeviceBeadsInfo;
import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.Device.capability.SymphonyDevice;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.activity.NewSymphony.SymphonySettingActivity;
import com.welrerio.wifi.database.SymphonyIcTypes;

import java.util.ArrayList;

/**
 * A newer symphony (addressable) strip. Its LED count and bead count are set from the app, and the
 * colour order of its beads can be calibrated.
 */
public abstract class SymphonyDeviceInfo extends BaseDeviceInfo implements SymphonyDevice, DeviceCalibrationInfo, DeviceBeadsInfo {
    private int ledCount;
    private int beadsCount;

    protected SymphonyDeviceInfo(int deviceType) {
        super(deviceType);
    }

    @Override
    public boolean isSymphony() {
        return true;
    }

    /**
     * The symphony group only: the strips take no music.
     */
    @Override
    public int getTypeFlags() {
        return 0x20000000;
    }

    @Override
    public int getLedCount() {
        return ledCount;
    }

    @Override
    public void setLedCount(int ledCount) {
        this.ledCount = ledCount;
    }

    @Override
    public void setBeadsCount(int beadsCount) {
        this.beadsCount = beadsCount;
    }

    @Override
    public boolean supportsColorCalibration() {
        return true;
    }

    @Override
    public boolean hasIcTypes() {
        return true;
    }

    /**
     * The IC list of the strip's family, which is its device type.
     */
    @Override
    public ArrayList<SymphonyICTypeItem> getIcTypeItems() {
        return SymphonyIcTypes.getIcTypes(getDeviceType());
    }

    @Override
    public Class<? extends Activity> getSettingActivity() {
        return SymphonySettingActivity.class;
    }
}
