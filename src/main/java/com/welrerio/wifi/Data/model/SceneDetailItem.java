package com.welrerio.wifi.Data.model;

import android.graphics.Color;

import java.util.Date;

/**
 * One device action in a scene, stored in table SceneDetailItem. actionType says what the values
 * mean: 0 off, 1 on, 2 RGB (first..third red, green, blue, fourth brightness percent), 3 warm
 * white, 4 warm and cold, 5 built-in mode (first mode, second speed percent, third direction),
 * 6 custom mode (jsonData), 7 cold white, 8 RGBW (fourth white), 9 warm, cold and brightness,
 * 10 cold share in percent and total level.
 */
public class SceneDetailItem {
    public String uniId;
    public String masterUniId;
    /**
     * The target device's MAC address.
     */
    public String targetUniId;
    public int deviceType;
    public int targetType;
    public int status;
    public Date recDate;
    public Date lastUpdateDate;
    public int actionType;
    public int firstValue;
    public int secondValue;
    public int thirdValue;
    public int fourthValue;
    public String jsonData;

    /**
     * The RGB colour held in the first three values, e.g. 255, 128, 0 gives 0xFFFF8000.
     */
    public int getColor() {
        return Color.rgb(firstValue, secondValue, thirdValue);
    }
}
