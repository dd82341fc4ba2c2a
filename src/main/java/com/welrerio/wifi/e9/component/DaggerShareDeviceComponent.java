/*
 * Supplies a ShareDeviceActivity with its presenter. Through the Builder, a ShareDeviceModule must
 * be set before build constructs the component. Construction wraps the module's presenter factory
 * in a DoubleCheck provider. injectMembers fetches the presenter from it and passes it, with the
 * activity, to PresenterBinder.setPresenter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.PresenterBinder;
import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;
import com.welrerio.wifi.activity.ShareDevice.ShareDevicePresenter;
import com.welrerio.wifi.e9.module.ShareDeviceModule;
import com.welrerio.wifi.e9.module.SharePresenterProvider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerShareDeviceComponent implements ShareDeviceInjector {
  private Provider<ShareDevicePresenter> sharePresenterProvider;

  private final DaggerShareDeviceComponent self = this;

  private DaggerShareDeviceComponent(ShareDeviceModule shareDeviceModuleParam) {
    initialize(shareDeviceModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final ShareDeviceModule shareDeviceModuleParam) {
    // Caching makes the presenter a one-time creation from the module's device and activity,
    // reused by every injection through this component.
    this.sharePresenterProvider = DoubleCheck.provider(SharePresenterProvider.create(shareDeviceModuleParam));
  }

  @SuppressWarnings("unchecked")
  private ShareDeviceActivity injectShareDeviceActivity(ShareDeviceActivity instance) {
    PresenterBinder.setPresenter(instance, sharePresenterProvider.get());
    return instance;
  }

  @Override
  public void injectMembers(ShareDeviceActivity activity) {
    injectShareDeviceActivity(activity);
  }

  public static final class Builder {
    private ShareDeviceModule shareDeviceModule;

    private Builder() {}

    public ShareDeviceInjector build() {
      // Throws IllegalStateException when no module was given.
      Preconditions.checkBuilderRequirement(shareDeviceModule, ShareDeviceModule.class);
      return new DaggerShareDeviceComponent(shareDeviceModule);
    }

    public Builder setShareDeviceModule(ShareDeviceModule shareDeviceModule) {
      // A null module fails here with NullPointerException.
      this.shareDeviceModule = Preconditions.checkNotNull(shareDeviceModule);
      return this;
    }
  }
}
