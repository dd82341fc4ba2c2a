package com.welrerio.wifi.WebService.Models;

import java.util.List;

/**
 * Saves a scene's steps on the server: the steps to add or replace, and the ids of those to drop.
 */
public class SOSaveSceneDetailItem {
    public String sceneUniId;
    public List<SOSceneDetailItem> sceneItems;
    public List<String> deleteSceneItems;
}
