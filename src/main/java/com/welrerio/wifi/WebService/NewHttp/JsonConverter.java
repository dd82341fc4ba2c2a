package com.welrerio.wifi.WebService.NewHttp;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's one Gson, for request bodies and the JSON kept in settings and messages.
 */
public class JsonConverter {
    private static final JsonConverter instance = new JsonConverter();
    private final Gson gson = new Gson();

    public static JsonConverter getInstance() {
        return instance;
    }

    public static Gson getGson() {
        return instance.gson;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
