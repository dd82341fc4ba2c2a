/*
 * Adapts SceneEditModule's adapter factory to the Provider interface. Each get() calls
 * provideSceneAdapter again through the static proxy, which throws NullPointerException on null.
 * DaggerSceneEditComponent wraps the result of create in DoubleCheck.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.adapter.SceneAdapter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SceneAdapterProvider implements Provider<SceneAdapter> {
  private final SceneEditModule module;

  public SceneAdapterProvider(SceneEditModule module) {
    this.module = module;
  }

  @Override
  public SceneAdapter get() {
    return proxyProvideSceneAdapter(module);
  }

  public static SceneAdapterProvider create(SceneEditModule module) {
    return new SceneAdapterProvider(module);
  }

  public static SceneAdapter proxyProvideSceneAdapter(SceneEditModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideSceneAdapter());
  }
}
