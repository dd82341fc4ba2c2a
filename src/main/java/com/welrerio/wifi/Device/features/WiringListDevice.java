package com.welrerio.wifi.Device.features;

import com.welrerio.wifi.UserControl.ucPopupWiringSetting;

import java.util.ArrayList;

/**
 * A device that offers a list of wiring (colour order) choices in the wiring setting.
 */
public interface WiringListDevice {

    /**
     * False while the device has no wiring choices to offer, which hides the wiring row.
     */
    boolean hasWiringList();

    /**
     * The colour orders, each with the value the wiring command sends, in the order shown.
     */
    ArrayList<ucPopupWiringSetting.ListItemValue> getWiringItems();
}
