package com.welrerio.wifi.Model;

/**
 * One entry of a picker list: id names the entry (an action, a mode, a menu choice), value is
 * what the entry stands for (a command, a duration in seconds, a device type, a list position),
 * name the text shown; an entry made from one number has it as both. tag carries an object the
 * entry refers to, and brightness the light level picked with it in FunctionPopup.
 */
public class ListValueItem {
    public int id;
    public int value;
    public String name;
    public Object tag;
    public int brightness;
    private boolean selected;

    public ListValueItem(int value, String name) {
        this.id = value;
        this.value = value;
        this.name = name;
    }

    public ListValueItem(int value, String name, Object tag) {
        this.id = value;
        this.value = value;
        this.name = name;
        this.tag = tag;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
