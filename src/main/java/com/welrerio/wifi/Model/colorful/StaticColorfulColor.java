package com.welrerio.wifi.Model.colorful;

/**
 * One colour stop of a static colourful setting. index numbers the stops from 1 and stays unique;
 * position is the stop's place along the strip as a fraction from 0 to 1. needUpdate asks the list
 * to redraw the stop's row after its position was changed from outside the row.
 */
public class StaticColorfulColor implements Cloneable {
    private int index;
    private int color;
    private float position;
    private boolean needUpdate;

    public StaticColorfulColor(int index, int color, float position) {
        this.index = index;
        this.color = color;
        this.position = position;
    }

    public int getIndex() {
        return index;
    }

    public int getColor() {
        return color;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "StaticColorfulColor{index=" + index + ", color=" + Integer.toHexString(color)
                + ", position=" + position + ", needUpdate=" + needUpdate + "}";
    }
}
