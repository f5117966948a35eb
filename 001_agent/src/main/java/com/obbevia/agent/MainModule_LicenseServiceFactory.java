/*
 * Dagger factory for LicenseService: each get() pulls a ConfigService from its provider and
 * returns the new LicenseServiceImpl that MainModule.licenseService builds around it.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.LicenseService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_LicenseServiceFactory implements Factory<LicenseService> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  public MainModule_LicenseServiceFactory(MainModule module,
      Provider<ConfigService> configServiceProvider) {  
    // These asserts fire only with -ea, so they are not a runtime guarantee.
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public LicenseService get() {  
    // A null from the module method is turned into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
      module.licenseService(configServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LicenseService> create(MainModule module,
      Provider<ConfigService> configServiceProvider) {  
    return new MainModule_LicenseServiceFactory(module, configServiceProvider);
  }
}
