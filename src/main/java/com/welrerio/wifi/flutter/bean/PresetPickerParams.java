package com.welrerio.wifi.flutter.bean;

/**
 * The preset-mode picker starts from a function (a built-in mode) and its speed.
 */
public class PresetPickerParams extends PickerParams {
    public Function function;
    public int speed;

    /**
     * A mode: its name and the value the device knows it by.
     */
    public static class Function {
        public String funName;
        public int funValue;
    }
}
