package com.welrerio.wifi.WebService.Models;

import java.util.List;

/**
 * A theme of built-in scene icons; each icon is named and identified by its md5.
 */
public class InsideIcon {
    public String themeName;
    public List<IconItem> items;

    public static class IconItem {
        public String iconName;
        public String iconMd5;
    }
}
