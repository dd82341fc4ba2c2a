/*
 * Supplies a SceneEditActivity with two objects: a SceneEditPresenter and a SceneAdapter. The
 * Builder must receive a SceneEditModule before build, and the constructor wraps both of that
 * module's factory methods in caching providers. injectMembers fetches the presenter and passes
 * it, with the activity, to PresenterBinder.setPresenter. It then fetches the adapter and passes
 * it to SceneAdapterSetter.setAdapter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.PresenterBinder;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneAdapterSetter;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditPresenter;
import com.welrerio.wifi.adapter.SceneAdapter;
import com.welrerio.wifi.e9.module.SceneAdapterProvider;
import com.welrerio.wifi.e9.module.ScenePresenterProvider;
import com.welrerio.wifi.e9.module.SceneEditModule;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerSceneEditComponent implements SceneEditInjector {
  private Provider<SceneEditPresenter> scenePresenterProvider;

  private Provider<SceneAdapter> sceneAdapterProvider;

  private final DaggerSceneEditComponent self = this;

  private DaggerSceneEditComponent(SceneEditModule sceneEditModuleParam) {
    initialize(sceneEditModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final SceneEditModule sceneEditModuleParam) {
    // Both providers are separately cached with DoubleCheck, so each object is built once per
    // component and reused on later injections.
    this.scenePresenterProvider = DoubleCheck.provider(ScenePresenterProvider.create(sceneEditModuleParam));
    this.sceneAdapterProvider = DoubleCheck.provider(SceneAdapterProvider.create(sceneEditModuleParam));
  }

  @SuppressWarnings("unchecked")
  private SceneEditActivity injectSceneEditActivity(SceneEditActivity instance) {
    PresenterBinder.setPresenter(instance, scenePresenterProvider.get());
    // The presenter is passed on before the adapter, so both values are fetched in that order.
    SceneAdapterSetter.setAdapter(instance, sceneAdapterProvider.get());
    return instance;
  }

  @Override
  public void injectMembers(SceneEditActivity activity) {
    injectSceneEditActivity(activity);
  }

  public static final class Builder {
    private SceneEditModule sceneEditModule;

    private Builder() {}

    public SceneEditInjector build() {
      // Throws IllegalStateException if setSceneEditModule was never called.
      Preconditions.checkBuilderRequirement(sceneEditModule, SceneEditModule.class);
      return new DaggerSceneEditComponent(sceneEditModule);
    }

    public Builder setSceneEditModule(SceneEditModule sceneEditModule) {
      // A null module fails immediately with NullPointerException.
      this.sceneEditModule = Preconditions.checkNotNull(sceneEditModule);
      return this;
    }
  }
}
