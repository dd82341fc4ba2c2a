package com.welrerio.wifi.Device.capability;

import android.app.Activity;

import com.welrerio.wifi.Model.SymphonyICTypeItem;

import java.util.ArrayList;

/**
 * A newer symphony strip, with its own settings screen, extended commands and numbered modes.
 */
public interface SymphonyDevice {
    /**
     * True when the strip's IC type can be chosen in the wiring setting.
     */
    boolean hasIcTypes();

    /**
     * The IC types the strip can be set to, in the order the wiring setting shows them.
     */
    ArrayList<SymphonyICTypeItem> getIcTypeItems();

    /**
     * The screen that sets the strip up (LED count, IC type, colour order), opened with the
     * strip's MAC address as the "mac" extra.
     */
    Class<? extends Activity> getSettingActivity();
}
