package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceMenuItem;

import java.util.ArrayList;

/**
 * The RGBW UFO controller, type 0x04: colour and warm white, which it can show together.
 */
public class Ctrl_RGBW_UFO_0x04 extends BaseDeviceInfo {
    private static final int DEVICE_TYPE = 0x04;

    private int secondLevel;

    public Ctrl_RGBW_UFO_0x04() {
        super(DEVICE_TYPE);
    }

    @Override
    public String getTypeName() {
        return "RGBW UFO";
    }

    /**
     * Colour with white, and colour.
     */
    @Override
    public int getTypeFlags() {
        return 0x8000000 | 0x10000000;
    }

    /**
     * The colour tabs with the warm white tab.
     */
    @Override
    public ArrayList<DeviceMenuItem> getMenuItems(boolean notOnlyRemote) {
        return DeviceFactory.tabsForType10000000(notOnlyRemote, true, false);
    }

    /**
     * A colour (an RGB int) and a warm white shown together.
     */
    public void setColorAndWhite(int color, int white) {
        if (getDeviceState() != null) {
            getDeviceState().setColor(color, 0xFF);
            getDeviceState().setWarm(white);
        }
    }

    /**
     * The two levels last sent with the dual level command, one for the colour and one for the
     * white.
     */
    public void setDualLevel(int level1, int level2) {
        setLevel(level1);
        this.secondLevel = level2;
    }
}
