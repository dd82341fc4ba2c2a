package com.welrerio.wifi.Model;

import java.util.ArrayList;

/**
 * Data read back from a device; timers is its timer list.
 */
public class DeviceDataItem {
    public ArrayList<TimerDetailItem> timers = new ArrayList<>();
}
