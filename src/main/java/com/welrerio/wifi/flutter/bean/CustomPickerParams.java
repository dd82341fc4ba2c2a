package com.welrerio.wifi.flutter.bean;

/**
 * The custom-mode picker's choice: the function it runs.
 */
public class CustomPickerParams extends PickerParams {
    public PresetPickerParams.Function function;
}
