package com.welrerio.wifi.Model.PreventConfusionModels;

import android.graphics.Color;

/**
 * A colour of the music palette, 0..255 per channel. The palette is saved as JSON under these
 * field names.
 */
public class MusicColor {
    public int red;
    public int green;
    public int blue;
    public int warm;

    public MusicColor() {
    }

    public MusicColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Opaque ARGB of the three colour channels, e.g. 255, 165, 0 gives 0xFFFFA500.
     */
    public int getRGB() {
        return Color.rgb(red, green, blue);
    }
}
