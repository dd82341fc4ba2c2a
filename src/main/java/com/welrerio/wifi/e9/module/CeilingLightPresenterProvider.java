/*
 * Adapts CeilingLightModule to the Provider interface. Each get() goes through the static proxy
 * method, which calls provideCeilingLightPresenter anew and throws NullPointerException on a null
 * result. create is the factory that DaggerCeilingLightComponent uses before wrapping the provider
 * in DoubleCheck.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CeilingLightPresenterProvider implements Provider<CeilingLightPresenter> {
  private final CeilingLightModule module;

  public CeilingLightPresenterProvider(CeilingLightModule module) {
    this.module = module;
  }

  @Override
  public CeilingLightPresenter get() {
    return proxyProvideCeilingLightPresenter(module);
  }

  public static CeilingLightPresenterProvider create(CeilingLightModule module) {
    return new CeilingLightPresenterProvider(module);
  }

  public static CeilingLightPresenter proxyProvideCeilingLightPresenter(CeilingLightModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideCeilingLightPresenter());
  }
}
