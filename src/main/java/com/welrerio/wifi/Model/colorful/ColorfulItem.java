package com.welrerio.wifi.Model.colorful;

/**
 * A row of the colour stop list. viewType -2 marks the first row of a non-gradient setting and -1
 * every other row.
 */
public class ColorfulItem {
    private final int viewType;
    private final StaticColorfulColor colorfulColor;

    public ColorfulItem(int viewType, StaticColorfulColor colorfulColor) {
        this.viewType = viewType;
        this.colorfulColor = colorfulColor;
    }

    public int getViewType() {
        return viewType;
    }

    public StaticColorfulColor getColorfulColor() {
        return colorfulColor;
    }
}
