package com.welrerio.wifi.Model;

/**
 * How music levels are turned into brightness. Stored by name, so constants must not be renamed.
 */
public enum MusicStyle {
    CLASSICAL,
    DEFAULT,
    ROCK
}
