/*
 * Yields the AppRepository stored in an AppModule, calling provideRepository on every get(). A
 * null repository makes checkNotNullFromProvides throw NullPointerException at that get(), not at
 * module construction. DaggerAppComponent caches the first result through DoubleCheck.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.repository.AppRepository;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppRepositoryProvider implements Provider<AppRepository> {
  private final AppModule module;

  public AppRepositoryProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public AppRepository get() {
    return proxyProvideRepository(module);
  }

  public static AppRepositoryProvider create(AppModule module) {
    return new AppRepositoryProvider(module);
  }

  public static AppRepository proxyProvideRepository(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideRepository());
  }
}
