/*
 * Holds the App and AppRepository given at construction. The provider classes read them through
 * two package-private methods: one returns the app's application Context, the other returns the
 * stored repository unchanged.
 */
package com.welrerio.wifi.e9.module;

import android.content.Context;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.repository.AppRepository;

public class AppModule {
    private final App app;
    private final AppRepository repository;

    public AppModule(App app, AppRepository repository) {
        this.app = app;
        this.repository = repository;
    }

    Context provideContext() {
        return app.getApplicationContext();
    }

    AppRepository provideRepository() {
        return repository;
    }
}
