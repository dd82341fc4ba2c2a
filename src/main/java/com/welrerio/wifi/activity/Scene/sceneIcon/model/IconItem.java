/*
 * List entry for one selectable icon, holding its name and md5; item type 1 marks it as an icon
 * cell.
 */
package com.welrerio.wifi.activity.Scene.sceneIcon.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class IconItem implements MultiItemEntity {
    public String iconMd5;
    public String iconName;

    public IconItem(String str, String str2) {
        this.iconName = str;
        this.iconMd5 = str2;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
