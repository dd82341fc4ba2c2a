/*
 * Single-method contract through which DaggerSceneEditComponent supplies a SceneEditActivity with
 * its presenter and adapter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;

public interface SceneEditInjector {
    void injectMembers(SceneEditActivity activity);
}
