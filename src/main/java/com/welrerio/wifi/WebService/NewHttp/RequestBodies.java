package com.welrerio.wifi.WebService.NewHttp;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Request bodies of the server API: JSON text in UTF-8.
 */
public class RequestBodies {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static RequestBody create(String json) {
        return RequestBody.create(JSON, json);
    }
}
