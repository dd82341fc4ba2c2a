/*
 * List entry for a theme title row; item type 0 makes the grid stretch it across every column.
 */
package com.welrerio.wifi.activity.Scene.sceneIcon.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class ThemeHeaderItem implements MultiItemEntity {
    public String themeName;

    public ThemeHeaderItem(String str) {
        this.themeName = str;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
