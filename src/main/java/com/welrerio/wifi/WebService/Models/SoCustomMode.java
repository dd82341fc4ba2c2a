package com.welrerio.wifi.WebService.Models;

/**
 * A custom-mode scene step, kept as JSON in the step's jsonData: its type, name and command hex.
 */
public class SoCustomMode {
    public int type;
    public String name;
    public String cmdHex;
}
