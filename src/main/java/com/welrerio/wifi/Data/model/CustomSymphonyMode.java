package com.welrerio.wifi.Data.model;

/**
 * A user-made symphony mode read from a scene's mode data by CustomSymphonyModeParser and sent
 * whole by CommandPackageSymphonyCustomMode. Like a built-in symphony mode it is a named list of
 * steps.
 */
public class CustomSymphonyMode extends SymphonyMode {
}
