package com.welrerio.wifi.Data.model;

/**
 * One colour of a custom mode. index is the colour's number in the mode, counted from 1.
 */
public class ModeColor {
    private int index;
    private int color;

    public int getIndex() {
        return index;
    }

    public int getColor() {
        return color;
    }
}
