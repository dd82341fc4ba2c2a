package com.welrerio.wifi.WebService.NewHttp;

import com.welrerio.wifi.ServerEndpoints;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.u.a.a;

public class RetrofitFactory {

    /**
     * OkHttp runs application interceptors in the order they are added. The logging interceptor
     * therefore sees each request after the given interceptor has changed it.
     */
    public static Retrofit createRetrofit(final Interceptor interceptor) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.c(5, TimeUnit.SECONDS);
        builder.g(10, TimeUnit.SECONDS);
        builder.e(10, TimeUnit.SECONDS);

        builder.a(interceptor);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.a(logging);


        return new Retrofit.Builder()
                .g(builder.build())
                .a(RxJava2CallAdapterFactory.d())
                .b(a.f())
                .c(ServerEndpoints.appBaseUrl)
                .build();
    }
}
