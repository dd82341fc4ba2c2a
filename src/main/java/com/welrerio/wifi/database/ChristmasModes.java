package com.welrerio.wifi.database;

import android.content.Context;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

/**
 * The built-in modes of the Christmas lights, numbered from 1 by the byte that selects them.
 */
public class ChristmasModes {
    private static final int MODE_COUNT = 20;

    public static ArrayList<ListValueItem> getModeItems(Context context) {
        ArrayList<ListValueItem> items = new ArrayList<>();
        for (int mode = 1; mode <= MODE_COUNT; mode++) {
            items.add(new ListValueItem(mode, context.getString(R.string.str_mode) + mode));
        }
        return items;
    }
}
