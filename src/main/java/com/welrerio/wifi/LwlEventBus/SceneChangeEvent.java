package com.welrerio.wifi.LwlEventBus;

import com.welrerio.wifi.Data.model.SceneItem;

/**
 * Posted when a scene is saved, renamed or deleted.
 */
public class SceneChangeEvent {
    public final SceneItem scene;

    public SceneChangeEvent(SceneItem scene) {
        this.scene = scene;
    }
}
