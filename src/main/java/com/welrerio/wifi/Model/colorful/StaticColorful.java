package com.welrerio.wifi.Model.colorful;

import java.util.ArrayList;
import java.util.List;

/**
 * A static colourful setting for a strip: its colour stops, whether they blend into a gradient,
 * and the mode and speed it is played with. The editor changes the colour list in place.
 */
public class StaticColorful {
    private boolean gradient;
    private StaticColorfulMode mode;
    private int speed;
    private List<StaticColorfulColor> colors = new ArrayList<>();

    public boolean isGradient() {
        return gradient;
    }

    public void setGradient(boolean gradient) {
        this.gradient = gradient;
    }

    public StaticColorfulMode getMode() {
        return mode;
    }

    public void setMode(StaticColorfulMode mode) {
        this.mode = mode;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public List<StaticColorfulColor> getColors() {
        return colors;
    }

    /**
     * The stop with this index, or null when there is none.
     */
    public StaticColorfulColor findColorByIndex(int index) {
        for (StaticColorfulColor color : colors) {
            if (color.getIndex() == index) {
                return color;
            }
        }
        return null;
    }
}
