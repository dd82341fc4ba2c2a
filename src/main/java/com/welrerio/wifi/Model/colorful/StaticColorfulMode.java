package com.welrerio.wifi.Model.colorful;

/**
 * How a static colourful setting is played. StaticColorfulViewModel turns the speed setting on
 * for every mode but the first declared one. No file names a constant yet.
 */
public enum StaticColorfulMode {
}
