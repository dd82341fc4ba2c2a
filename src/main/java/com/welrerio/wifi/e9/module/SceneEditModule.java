/*
 * Keeps a scene item and the activity, and builds the two objects DaggerSceneEditComponent
 * injects. Each call to either method returns a new instance, and caching is left to the
 * component's DoubleCheck providers.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditPresenter;
import com.welrerio.wifi.adapter.SceneAdapter;

import java.util.ArrayList;

public class SceneEditModule {
    private final SceneItem sceneItem;
    private final SceneEditActivity activity;

    public SceneEditModule(SceneItem sceneItem, SceneEditActivity activity) {
        this.sceneItem = sceneItem;
        this.activity = activity;
    }

    public SceneAdapter provideSceneAdapter() {
        // Each call gives the adapter a fresh empty list; the scene item is not passed to the
        // adapter here.
        return new SceneAdapter(this.activity, new ArrayList<>());
    }

    public SceneEditPresenter provideScenePresenter() {
        return new SceneEditPresenter(this.activity, this.sceneItem);
    }
}
