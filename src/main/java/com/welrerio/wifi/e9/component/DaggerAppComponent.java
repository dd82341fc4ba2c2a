/*
 * Builds the application-wide component from an AppModule. The Builder collects the module, and
 * build checks that it was set before calling the private constructor. The constructor wires two
 * caching providers, one for the application Context and one for the AppRepository, and both read
 * from that single module.
 */
package com.welrerio.wifi.e9.component;

import android.content.Context;

import com.welrerio.wifi.e9.module.AppContextProvider;
import com.welrerio.wifi.e9.module.AppModule;
import com.welrerio.wifi.e9.module.AppRepositoryProvider;
import com.welrerio.wifi.repository.AppRepository;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Context> contextProvider;

  private Provider<AppRepository> repositoryProvider;

  private final DaggerAppComponent self = this;

  private DaggerAppComponent(AppModule appModuleParam) {
    initialize(appModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam) {
    // DoubleCheck wraps each provider, so the module method runs on the first get() and every
    // later get() returns that same instance.
    this.contextProvider = DoubleCheck.provider(AppContextProvider.create(appModuleParam));
    this.repositoryProvider = DoubleCheck.provider(AppRepositoryProvider.create(appModuleParam));
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public Builder setAppModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Returns a new {@link AppComponent} built from the arguments specified to the builder.
     */
    public AppComponent build() {
      // Throws IllegalStateException when setAppModule was never called, so a component never
      // exists without its module.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
