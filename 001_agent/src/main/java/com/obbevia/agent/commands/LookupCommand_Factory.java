/*
 * Dagger Factory that constructs a new LookupCommand on each get(), pulling a ConfigService and a
 * LicenseService from its providers at that moment.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.LicenseService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LookupCommand_Factory implements Factory<LookupCommand> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<LicenseService> licenseServiceProvider;

  public LookupCommand_Factory(
      Provider<ConfigService> configServiceProvider,
      Provider<LicenseService> licenseServiceProvider) {
    // These asserts fire only when assertions are enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert licenseServiceProvider != null;
    this.licenseServiceProvider = licenseServiceProvider;
  }

  @Override
  public LookupCommand get() {
    // Each call builds a new instance, regardless of the class's @Singleton annotation.
    return new LookupCommand(configServiceProvider.get(), licenseServiceProvider.get());
  }

  public static Factory<LookupCommand> create(
      Provider<ConfigService> configServiceProvider,
      Provider<LicenseService> licenseServiceProvider) {
    return new LookupCommand_Factory(configServiceProvider, licenseServiceProvider);
  }
}
