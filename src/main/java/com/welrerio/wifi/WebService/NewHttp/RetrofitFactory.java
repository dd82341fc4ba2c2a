/*
 * Builds the Retrofit client for the server API. It is an OkHttp client with short timeouts, the
 * caller's interceptor and basic logging, plus Gson for bodies and an RxJava 2 adapter so
 * endpoints can return reactive types.
 */
package com.welrerio.wifi.WebService.NewHttp;

import com.welrerio.wifi.ServerEndpoints;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    public static Retrofit createRetrofit(final Interceptor interceptor) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);

        // Added before the logger, so OkHttp runs it first and the log shows the request as this
        // interceptor left it.
        builder.addInterceptor(interceptor);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);


        return new Retrofit.Builder()
                .client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(ServerEndpoints.appBaseUrl)
                .build();
    }
}
