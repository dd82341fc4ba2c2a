package com.welrerio.wifi.Data.model;

/**
 * A user-made symphony mode read from a scene's mode data by CustomSymphonyModeParser and sent
 * whole by CommandPackageSymphonyCustomMode.
 */
public class CustomSymphonyMode {
}
