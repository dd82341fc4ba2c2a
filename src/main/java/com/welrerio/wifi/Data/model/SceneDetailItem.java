package com.welrerio.wifi.Data.model;

import android.graphics.Color;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;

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

    /**
     * The name of an action type as the scene list shows it, e.g. 1 gives "On". The names are the
     * same for every device type.
     */
    public static String getActionName(int deviceType, int actionType) {
        String[] names = App.getContext().getResources().getStringArray(R.array.scene_action_names);
        return actionType >= 0 && actionType < names.length ? names[actionType] : "";
    }

    /**
     * The step as the server takes it; the scene it belongs to travels beside it.
     */
    public SOSceneDetailItem toSOSceneDetailItem() {
        SOSceneDetailItem item = new SOSceneDetailItem();
        item.uniId = uniId;
        item.targetUniId = targetUniId;
        item.deviceType = deviceType;
        item.targetType = targetType;
        item.status = status;
        item.recDate = recDate;
        item.lastUpdateDate = lastUpdateDate;
        item.actionType = actionType;
        item.firstValue = firstValue;
        item.secondValue = secondValue;
        item.thirdValue = thirdValue;
        item.fourthValue = fourthValue;
        item.jsonData = jsonData;
        return item;
    }
}
