package com.welrerio.wifi.Model.colorful;

/**
 * How a static colourful setting is played: its stops held still, or flowing along the strip at
 * the setting's speed. StaticColorfulViewModel turns the speed setting on for every mode but the
 * first declared one.
 */
public enum StaticColorfulMode {
    STATIC,
    FLOW
}
