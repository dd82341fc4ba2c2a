package com.welrerio.wifi.activity.Scene.sceneEdit;

import com.welrerio.wifi.flutter.bean.MultiColorPickerParams;

/**
 * Receives the colours chosen in the multi-colour picker that SceneEditActivity opens.
 */
public interface MultiColorPickerCallback extends SceneEditActivity.PickerCallback<MultiColorPickerParams> {
}
