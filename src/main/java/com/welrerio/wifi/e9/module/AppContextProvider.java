/*
 * Yields the application Context by calling AppModule.provideContext on every get(), with no
 * caching of its own, and throws NullPointerException if that returns null. DaggerAppComponent
 * wraps it in DoubleCheck to cache the result.
 */
package com.welrerio.wifi.e9.module;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppContextProvider implements Provider<Context> {
  private final AppModule module;

  public AppContextProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return proxyProvideContext(module);
  }

  public static AppContextProvider create(AppModule module) {
    return new AppContextProvider(module);
  }

  public static Context proxyProvideContext(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideContext());
  }
}
