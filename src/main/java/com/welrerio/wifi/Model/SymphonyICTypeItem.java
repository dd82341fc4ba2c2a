package com.welrerio.wifi.Model;

import com.welrerio.wifi.view.WheelView.WheelItem;

import java.util.ArrayList;

/**
 * An IC type a symphony strip can be set to: icType is the code sent to the device, name the text
 * shown in the wheel. The five further values of the table the item comes from are kept as given.
 */
public class SymphonyICTypeItem implements WheelItem {
    public int icType;
    private String name;
    private final int[] values;

    public SymphonyICTypeItem(int icType, String name, int value1, int value2, int value3, int value4, int value5) {
        this.icType = icType;
        this.name = name;
        this.values = new int[]{value1, value2, value3, value4, value5};
    }

    /**
     * The first item whose icType equals type, or null when none does.
     */
    public static SymphonyICTypeItem findByType(int type, ArrayList<SymphonyICTypeItem> items) {
        for (SymphonyICTypeItem item : items) {
            if (item.icType == type) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }
}
