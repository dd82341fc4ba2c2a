package com.welrerio.wifi.WebService.Models;

import com.welrerio.wifi.Data.model.SceneItem;

import java.util.List;

/**
 * A scene as the server keeps it for an account, with its steps.
 */
public class SOSceneItem {
    public String sceneUniId;
    public String sceneName;
    public String fileMd5;
    public String fileFormat;
    public String userUniID;
    public List<SOSceneDetailItem> sceneItems;

    /**
     * The scene as stored locally; its steps are converted one by one with toSceneDetailItem.
     */
    public SceneItem toSceneItem() {
        SceneItem item = new SceneItem();
        item.setUniId(sceneUniId);
        item.setSceneName(sceneName);
        item.setFileMd5(fileMd5);
        item.setFileFormat(fileFormat);
        item.setUserUniId(userUniID);
        return item;
    }
}
