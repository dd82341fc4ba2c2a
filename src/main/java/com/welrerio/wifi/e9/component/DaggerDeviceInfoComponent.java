/*
 * Supplies a DeviceInfoActivity with its presenter. A DeviceInfoModule set on the Builder is
 * required by build, which then constructs the component. Construction wraps the module's
 * presenter factory in a DoubleCheck provider. injectMembers fetches the presenter from that
 * provider and passes it, with the activity, to PresenterBinder.setPresenter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoPresenter;
import com.welrerio.wifi.activity.PresenterBinder;
import com.welrerio.wifi.e9.module.DeviceInfoModule;
import com.welrerio.wifi.e9.module.DeviceInfoPresenterProvider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerDeviceInfoComponent implements DeviceInfoInjector {
  private Provider<DeviceInfoPresenter> deviceInfoPresenterProvider;

  private final DaggerDeviceInfoComponent self = this;

  private DaggerDeviceInfoComponent(DeviceInfoModule deviceInfoModuleParam) {
    initialize(deviceInfoModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final DeviceInfoModule deviceInfoModuleParam) {
    // Caching means the presenter is created from the module's device and activity on the first
    // injection only, and later injections from this component reuse it.
    this.deviceInfoPresenterProvider =
        DoubleCheck.provider(DeviceInfoPresenterProvider.create(deviceInfoModuleParam));
  }

  @SuppressWarnings("unchecked")
  private DeviceInfoActivity injectDeviceInfoActivity(DeviceInfoActivity instance) {
    PresenterBinder.setPresenter(instance, deviceInfoPresenterProvider.get());
    return instance;
  }

  @Override
  public void injectMembers(DeviceInfoActivity activity) {
    injectDeviceInfoActivity(activity);
  }

  public static final class Builder {
    private DeviceInfoModule deviceInfoModule;

    private Builder() {}

    public DeviceInfoInjector build() {
      // Throws IllegalStateException when no module was set.
      Preconditions.checkBuilderRequirement(deviceInfoModule, DeviceInfoModule.class);
      return new DaggerDeviceInfoComponent(deviceInfoModule);
    }

    public Builder setDeviceInfoModule(DeviceInfoModule deviceInfoModule) {
      // A null module fails here with NullPointerException.
      this.deviceInfoModule = Preconditions.checkNotNull(deviceInfoModule);
      return this;
    }
  }
}
