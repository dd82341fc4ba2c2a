package com.welrerio.wifi.Device.Type;

import android.app.Activity;

import com.welrerio.wifi.ActivityTabForDigitalLights;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

/**
 * The digital clock light, type 0xD1. Its state carries, as value1 to value7, the hour, the
 * minute, the temperature (signed), the humidity, the brightness (0..255), the volume (0..255)
 * and the temperature unit (0 Celsius, 1 Fahrenheit). The getters give 0 while no state is known.
 */
public class Digital_Light_0xd1 extends BaseDeviceInfo {
    private static final int DEVICE_TYPE = 0xD1;

    public Digital_Light_0xd1() {
        super(DEVICE_TYPE);
    }

    @Override
    public String getTypeName() {
        return "Digital Light";
    }

    @Override
    public Class<? extends Activity> getControlActivityClass() {
        return ActivityTabForDigitalLights.class;
    }

    /**
     * No scene actions besides off and on.
     */
    @Override
    public ArrayList<ListValueItem> getSceneActionItems() {
        return new ArrayList<>();
    }

    public void updateState(DeviceState state) {
        setDeviceState(state);
    }

    public DeviceState getState() {
        return getDeviceState();
    }

    public int getHour() {
        return getDeviceState() == null ? 0 : getDeviceState().value1;
    }

    public int getMinute() {
        return getDeviceState() == null ? 0 : getDeviceState().value2;
    }

    public int getTempValue() {
        return getDeviceState() == null ? 0 : getDeviceState().value3.byteValue();
    }

    public int getHumidityValue() {
        return getDeviceState() == null ? 0 : getDeviceState().value4;
    }

    /**
     * 0..1.
     */
    public float getBrightness() {
        return getDeviceState() == null ? 0 : getDeviceState().value5 / 255f;
    }

    /**
     * From 0..255.
     */
    public void setBrightness(int brightness) {
        if (getDeviceState() != null) {
            getDeviceState().value5 = brightness & 0xFF;
        }
    }

    /**
     * 0..1.
     */
    public float getVolume() {
        return getDeviceState() == null ? 0 : getDeviceState().value6 / 255f;
    }

    /**
     * From 0..255.
     */
    public void setVolume(int volume) {
        if (getDeviceState() != null) {
            getDeviceState().value6 = volume & 0xFF;
        }
    }

    /**
     * "℃", or "℉" when the light shows Fahrenheit.
     */
    public String getTempFormat() {
        return getDeviceState() != null && getDeviceState().value7 == 1 ? "\u2109" : "\u2103";
    }
}
