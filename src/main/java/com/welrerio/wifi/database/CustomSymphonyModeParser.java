package com.welrerio.wifi.database;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.welrerio.wifi.Data.model.CustomSymphonyMode;

/**
 * Reads the user-made symphony mode that a scene step keeps as JSON.
 */
public class CustomSymphonyModeParser {

    /**
     * The mode, or null when the text holds none.
     */
    public static CustomSymphonyMode parse(String json) {
        try {
            return new Gson().fromJson(json, CustomSymphonyMode.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
