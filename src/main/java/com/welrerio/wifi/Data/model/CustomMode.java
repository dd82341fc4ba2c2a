package com.welrerio.wifi.Data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user-defined mode of up to 16 colours. mode is one of DeviceNameStore.MODE_GRADUAL,
 * MODE_TRANSITION or MODE_STROBE, and speed counts from 0.
 */
public class CustomMode {
    private String name;
    private int mode;
    private int speed;
    private int brightness;
    private int colorsCount;
    private int colorsIndex;
    private List<ModeColor> colors = new ArrayList<>();

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public int getSpeed() {
        return speed;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getColorsCount() {
        return colorsCount;
    }

    public int getColorsIndex() {
        return colorsIndex;
    }

    /**
     * The colour numbered index (from 1), or null when the mode has no colour with that number.
     */
    public ModeColor getModeColor(int index) {
        if (colors == null) {
            return null;
        }
        for (ModeColor color : colors) {
            if (color.getIndex() == index) {
                return color;
            }
        }
        return null;
    }
}
