/*
 * Adapts ShareDeviceModule to the Provider interface. Each get() calls providePresenter again
 * through the static proxy, which throws NullPointerException when that returns null.
 * DaggerShareDeviceComponent obtains it through create and wraps it in DoubleCheck.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.activity.ShareDevice.ShareDevicePresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharePresenterProvider implements Provider<ShareDevicePresenter> {
  private final ShareDeviceModule module;

  public SharePresenterProvider(ShareDeviceModule module) {
    this.module = module;
  }

  @Override
  public ShareDevicePresenter get() {
    return proxyProvideSharePresenter(module);
  }

  public static SharePresenterProvider create(ShareDeviceModule module) {
    return new SharePresenterProvider(module);
  }

  public static ShareDevicePresenter proxyProvideSharePresenter(ShareDeviceModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providePresenter());
  }
}
