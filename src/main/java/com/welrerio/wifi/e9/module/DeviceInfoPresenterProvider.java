/*
 * Adapts DeviceInfoModule to the Provider interface. Each get() runs the static proxy, which calls
 * provideDeviceInfoPresenter again and throws NullPointerException if it returns null.
 * DaggerDeviceInfoComponent builds one through create and wraps it in DoubleCheck so the presenter
 * is made once.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeviceInfoPresenterProvider implements Provider<DeviceInfoPresenter> {
  private final DeviceInfoModule module;

  public DeviceInfoPresenterProvider(DeviceInfoModule module) {
    this.module = module;
  }

  @Override
  public DeviceInfoPresenter get() {
    return proxyProvideDeviceInfoPresenter(module);
  }

  public static DeviceInfoPresenterProvider create(DeviceInfoModule module) {
    return new DeviceInfoPresenterProvider(module);
  }

  public static DeviceInfoPresenter proxyProvideDeviceInfoPresenter(DeviceInfoModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideDeviceInfoPresenter());
  }
}
