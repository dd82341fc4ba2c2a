/*
 * Keeps one shared Retrofit client and the endpoint proxy built from it. Both are created lazily
 * on first use, with double-checked locking on the volatile field.
 */
package com.welrerio.wifi.WebService.NewHttp;

import com.welrerio.wifi.devicehttp.ServerApi;

import retrofit2.Retrofit;

public class ApiManager {

    private static volatile ApiManager instance;
    private Retrofit retrofit;
    private ServerApi.ServerEndpoints service;

    public static ApiManager getInstance() {

        if (instance == null) {
            synchronized (ApiManager.class) {

                if (instance == null) {
                    instance = new ApiManager();
                }
            }
        }
        return instance;
    }

    public void clearInstance() {
        // Only drops the shared reference, so the next getInstance builds a new client and proxy.
        instance = null;
    }

    /**
     * The proxy is created here at once, so getService normally returns this same object.
     */
    private ApiManager() {
        retrofit = RetrofitFactory.createRetrofit(new RequestInterceptor());
        service = retrofit.create(ServerApi.ServerEndpoints.class);
    }

    public ServerApi.ServerEndpoints getService(Class<ServerApi.ServerEndpoints> si) {
        if (service == null) {
            service = retrofit.create(si);
        }
        return service;
    }


}
