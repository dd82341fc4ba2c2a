package com.welrerio.wifi.view.WheelView;

/**
 * An entry a WheelView can show: getName is the text of its row.
 */
public interface WheelItem {
    String getName();
}
