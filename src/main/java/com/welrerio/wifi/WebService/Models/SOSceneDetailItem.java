/*
 * Turns one scene step from the server into the local SceneDetailItem by copying every field by
 * name; only masterUniId, the id of the owning scene, comes from the caller, since the server step
 * does not carry it.
 */
package com.welrerio.wifi.WebService.Models;

import com.welrerio.wifi.Data.model.SceneDetailItem;

import java.util.Date;

/**
 * One step of a server scene, under the field names of SceneDetailItem.
 */
public class SOSceneDetailItem {
    public String uniId;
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
     * The step as stored locally under the given scene.
     */
    public SceneDetailItem toSceneDetailItem(String masterUniId) {
        SceneDetailItem item = new SceneDetailItem();
        item.uniId = uniId;
        // The one field not taken from this object; it ties the stored step to its scene.
        item.masterUniId = masterUniId;
        item.targetUniId = targetUniId;
        item.deviceType = deviceType;
        item.targetType = targetType;
        item.status = status;
        // The Date references are shared, not copied, so changing either date object shows in both
        // items.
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
