package com.welrerio.wifi.database;

import android.content.Context;

import com.PIX01.blev2.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SymphonyMode;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;

import java.util.ArrayList;

/**
 * The driver ICs a symphony strip can be set to, its built-in modes, and the symphony modes saved
 * on this phone.
 */
public class SymphonyIcTypes {
    /**
     * The IC names, sent as their position counted from 1.
     */
    private static final String[] IC_NAMES = {"WS2811", "WS2812B", "SM16703", "SK6812", "UCS1903",
            "TM1814", "UCS2904", "TM1829", "WS2801", "LPD8806"};
    private static final int SYMPHONY_MODE_COUNT = 100;

    /**
     * The ICs a strip of the given family offers; every family offers the same list.
     */
    public static ArrayList<SymphonyICTypeItem> getIcTypes(int family) {
        ArrayList<SymphonyICTypeItem> items = new ArrayList<>();
        for (int i = 0; i < IC_NAMES.length; i++) {
            items.add(new SymphonyICTypeItem(i + 1, IC_NAMES[i], 0, 0, 0, 0, 0));
        }
        return items;
    }

    public static ArrayList<ListValueItem> getModeItems(Context context) {
        ArrayList<ListValueItem> items = new ArrayList<>();
        for (int mode = 1; mode <= SYMPHONY_MODE_COUNT; mode++) {
            items.add(new ListValueItem(mode, context.getString(R.string.str_mode) + mode));
        }
        return items;
    }

    /**
     * The symphony modes saved on this phone, for the newer strips (0xA2, 0xA3) or the older ones.
     */
    public static ArrayList<SymphonyMode> getSymphonyModes(boolean newStrips) {
        String json = App.getContext().getSharedPreferences("SymphonyModes", Context.MODE_PRIVATE)
                .getString(newStrips ? "new" : "old", null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<SymphonyMode>>() {
        }.getType());
    }
}
