package com.welrerio.wifi.activity.Scene.sceneEdit;

import com.welrerio.wifi.adapter.SceneAdapter;

public final class SceneAdapterSetter {
    /**
     * Hands the graph's adapter to the activity. This works only because the adapter field is
     * package-private and both classes share a package.
     */
    public static void setAdapter(SceneEditActivity activity, SceneAdapter adapter) {
        activity.adapter = adapter;
    }
}
