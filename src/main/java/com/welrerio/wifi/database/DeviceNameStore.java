package com.welrerio.wifi.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.PIX01.blev2.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.CustomMode;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

/**
 * What the phone keeps without an account: device names by MAC address, scenes with their steps,
 * and custom modes.
 */
public class DeviceNameStore {
    /**
     * The transitions of a custom mode, as its command sends them.
     */
    public static final int MODE_GRADUAL = 0x3A;
    public static final int MODE_TRANSITION = 0x3B;
    public static final int MODE_STROBE = 0x3C;

    /**
     * The built-in modes of the standard controllers are numbered from this byte on.
     */
    private static final int FIRST_BUILT_IN_MODE = 0x25;
    private static final int BUILT_IN_MODE_COUNT = 20;

    private static SharedPreferences names() {
        return App.getContext().getSharedPreferences("DeviceNameStore", Context.MODE_PRIVATE);
    }

    public static void saveDeviceName(Context context, String macAddress, String name) {
        names().edit().putString(macAddress, name).apply();
    }

    /**
     * Forgets every stored device name.
     */
    public static void clear() {
        names().edit().clear().apply();
    }

    public static void saveSceneItem(Context context, SceneItem scene) {
        SceneItemDao.getInstance().save(scene);
    }

    public static ArrayList<SceneItem> loadScenes(Context context, String userUniId) {
        return SceneItemDao.getInstance().queryByUserId(userUniId);
    }

    public static ArrayList<SceneDetailItem> loadSceneDetails(Context context, String sceneUniId) {
        return SceneDetailItemDao.getInstance().queryByMasterId(sceneUniId);
    }

    public static void deleteScene(Context context, SceneItem scene) {
        SceneDetailItemDao.getInstance().deleteByMasterId(scene.getUniId());
        SceneItemDao.getInstance().delete(scene.getUniId());
    }

    /**
     * Drops the scenes and groups kept for this account.
     */
    public static void removeForUser(String userUniId) {
        for (SceneItem scene : loadScenes(App.getContext(), userUniId)) {
            deleteScene(App.getContext(), scene);
        }
        for (DeviceGroup group : ConnectionStore.getInstance().queryByUserId(userUniId)) {
            DeviceManager.deleteGroup(App.getContext(), group.getUniId());
        }
    }

    /**
     * The custom modes saved on this phone.
     */
    public static ArrayList<CustomMode> getCustomModes(Context context) {
        String json = App.getContext().getSharedPreferences("CustomModes", Context.MODE_PRIVATE).getString("CustomModes", null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<CustomMode>>() {
        }.getType());
    }

    /**
     * The custom mode a scene step keeps as JSON.
     */
    public static CustomMode parseCustomMode(String json) {
        return new Gson().fromJson(json, CustomMode.class);
    }

    /**
     * The built-in modes of a standard controller, by the byte that selects them.
     */
    public static ArrayList<ListValueItem> getModeItems(Context context) {
        ArrayList<ListValueItem> items = new ArrayList<>();
        for (int i = 0; i < BUILT_IN_MODE_COUNT; i++) {
            items.add(new ListValueItem(FIRST_BUILT_IN_MODE + i, context.getString(R.string.str_mode) + (i + 1)));
        }
        return items;
    }
}
