package com.welrerio.wifi.Model;

import java.util.ArrayList;

/**
 * One section of the main list: a header with a title and the section's items (devices, groups or
 * scenes, as layoutType says).
 */
public class GroupLayoutItem<T> {
    public String title;
    public ArrayList<T> items;
    public boolean expanded;
    public boolean expandable;
    public boolean showHeader = true;
    public GroupLayoutType layoutType;

    /**
     * The view type is the constant's position, 0 to 2, matching the adapter's three child types.
     */
    public enum GroupLayoutType {
        GroupLayoutType_Devices,
        GroupLayoutType_Group,
        GroupLayoutType_Scenes;

        public int getViewType() {
            return ordinal();
        }
    }
}
