/*
 * Supplies a CeilingLightActivity with its presenter. The Builder takes a CeilingLightModule, and
 * build verifies the module is present before constructing the component. The constructor wraps
 * the module's presenter factory in a caching provider. Each injectMembers call then fetches the
 * presenter from that provider and passes it, with the activity, to PresenterBinder.setPresenter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;
import com.welrerio.wifi.activity.CeilingLight.CeilingLightPresenter;
import com.welrerio.wifi.activity.PresenterBinder;
import com.welrerio.wifi.e9.module.CeilingLightModule;
import com.welrerio.wifi.e9.module.CeilingLightPresenterProvider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerCeilingLightComponent implements CeilingLightInjector {
  private Provider<CeilingLightPresenter> ceilingLightPresenterProvider;

  private final DaggerCeilingLightComponent self = this;

  private DaggerCeilingLightComponent(CeilingLightModule ceilingLightModuleParam) {
    initialize(ceilingLightModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final CeilingLightModule ceilingLightModuleParam) {
    // Cached with DoubleCheck, so repeated injectMembers calls on one component pass the same
    // presenter, built once from the module's stored activity and names.
    this.ceilingLightPresenterProvider =
        DoubleCheck.provider(CeilingLightPresenterProvider.create(ceilingLightModuleParam));
  }

  @SuppressWarnings("unchecked")
  private CeilingLightActivity injectCeilingLightActivity(CeilingLightActivity instance) {
    PresenterBinder.setPresenter(instance, ceilingLightPresenterProvider.get());
    return instance;
  }

  @Override
  public void injectMembers(CeilingLightActivity activity) {
    injectCeilingLightActivity(activity);
  }

  public static final class Builder {
    private CeilingLightModule ceilingLightModule;

    private Builder() {}

    public CeilingLightInjector build() {
      // Throws IllegalStateException if setCeilingLightModule was not called first.
      Preconditions.checkBuilderRequirement(ceilingLightModule, CeilingLightModule.class);
      return new DaggerCeilingLightComponent(ceilingLightModule);
    }

    public Builder setCeilingLightModule(CeilingLightModule ceilingLightModule) {
      // checkNotNull rejects a null module with NullPointerException when it is set, not later at
      // build.
      this.ceilingLightModule = Preconditions.checkNotNull(ceilingLightModule);
      return this;
    }
  }
}
