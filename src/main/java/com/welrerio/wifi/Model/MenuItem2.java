package com.welrerio.wifi.Model;

/**
 * A row of a settings menu. Only rows that are enabled and show an arrow can be tapped.
 */
public class MenuItem2 {
    public String title;
    public String detail;
    public boolean enabled;
    public boolean showArrow;
}
