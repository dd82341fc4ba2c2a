/*
 * Immutable holder of one tab's fragment and the int values for its title and icon, all set once
 * in the constructor and afterwards only read through the getters.
 */
package com.welrerio.wifi.Device;

import androidx.fragment.app.Fragment;

/**
 * One tab of a control screen: its fragment, title and icon.
 */
public class DeviceMenuItem {
    private final Fragment fragment;
    private final int titleRes;
    private final int iconRes;

    public DeviceMenuItem(Fragment fragment, int titleRes, int iconRes) {
        this.fragment = fragment;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    /**
     * Returns the stored instance itself, so every caller shares the same fragment.
     */
    public Fragment getFragment() {
        return fragment;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
