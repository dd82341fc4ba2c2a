package com.welrerio.wifi.Data.model;

/**
 * One step of a symphony mode: an effect (numbered from 1, see SymphonyItemEditPopup.presetAt)
 * with its speed, colours, direction and section switch.
 */
public class SymphonyStep {
    private final boolean preview;
    private int stepIndex;
    private int effectIndex;
    private int speed;
    private int foregroundColor;
    private int backgroundColor;
    private int direction;
    private boolean sectionEnabled;

    /**
     * A preview step is only played on the device and never saved into a mode.
     */
    public SymphonyStep(boolean preview) {
        this.preview = preview;
    }

    /**
     * Effects 1, 2, 4, 25, 31 and 32 take a foreground and a background colour; 3, 5, 6, 17, 18
     * and 19 take only a foreground colour. This follows the colours their presets are built with
     * in SymphonyItemEditPopup.initPresets.
     */
    public static boolean hasForegroundColor(int effectIndex) {
        switch (effectIndex) {
            case 3:
            case 5:
            case 6:
            case 17:
            case 18:
            case 19:
                return true;
            default:
                return hasBackgroundColor(effectIndex);
        }
    }

    public static boolean hasBackgroundColor(int effectIndex) {
        switch (effectIndex) {
            case 1:
            case 2:
            case 4:
            case 25:
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    /**
     * Every preset runs in either direction, so every effect offers the direction switch.
     */
    public static boolean hasDirection(int effectIndex) {
        return effectIndex >= 1;
    }

    /**
     * No preset is known to run without sections, so every effect offers the section switch.
     */
    public static boolean hasSection(int effectIndex) {
        return effectIndex >= 1;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public int getEffectIndex() {
        return effectIndex;
    }

    public void setEffectIndex(int effectIndex) {
        this.effectIndex = effectIndex;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * 1 runs the effect to the left, 0 to the right.
     */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean isSectionEnabled() {
        return sectionEnabled;
    }

    public void setSectionEnabled(boolean sectionEnabled) {
        this.sectionEnabled = sectionEnabled;
    }
}
