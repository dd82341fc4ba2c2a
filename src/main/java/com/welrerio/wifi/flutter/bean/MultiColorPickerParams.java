package com.welrerio.wifi.flutter.bean;

import java.util.List;

/**
 * The multi-colour picker's choice: the colours, as ARGB ints, in the order picked.
 */
public class MultiColorPickerParams extends PickerParams {
    public List<Integer> selectedColors;
}
