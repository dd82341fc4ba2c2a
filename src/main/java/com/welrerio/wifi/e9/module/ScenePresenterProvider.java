/*
 * Adapts SceneEditModule's presenter factory to the Provider interface. Each get() calls
 * provideScenePresenter again through the static proxy, which throws NullPointerException if it
 * returns null. DaggerSceneEditComponent caches it via DoubleCheck after calling create.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ScenePresenterProvider implements Provider<SceneEditPresenter> {
  private final SceneEditModule module;

  public ScenePresenterProvider(SceneEditModule module) {
    this.module = module;
  }

  @Override
  public SceneEditPresenter get() {
    return proxyProvideScenePresenter(module);
  }

  public static ScenePresenterProvider create(SceneEditModule module) {
    return new ScenePresenterProvider(module);
  }

  public static SceneEditPresenter proxyProvideScenePresenter(SceneEditModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideScenePresenter());
  }
}
