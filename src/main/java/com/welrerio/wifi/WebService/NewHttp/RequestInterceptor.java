package com.welrerio.wifi.WebService.NewHttp;

import android.text.TextUtils;

import com.welrerio.wifi.Common.AppSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Prepares each server request: the signed-in account's token goes along in the header "token",
 * and an endpoint marked with the header "https: true" (the account and credential endpoints) is
 * sent over HTTPS, to the same host and port, without the marker.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if ("true".equals(request.header("https"))) {
            builder.removeHeader("https");
            builder.url(request.url().newBuilder().scheme("https").build());
        }
        String token = AppSettings.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            builder.header("token", token);
        }
        return chain.proceed(builder.build());
    }
}
