/*
 * Dagger factory for the lookup verb: get() resolves a ConfigService and a LicenseService, in that
 * order, and returns the LookupCommand that MainModule.lookupVerb builds from them.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.LicenseService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_LookupVerbFactory implements Factory<CommandLineVerb> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<LicenseService> licenseServiceProvider;

  public MainModule_LookupVerbFactory(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<LicenseService> licenseServiceProvider) {  
    // These asserts run only under -ea. Without that flag, a null provider is stored and fails on
    // the first get().
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert licenseServiceProvider != null;
    this.licenseServiceProvider = licenseServiceProvider;
  }

  @Override
  public CommandLineVerb get() {  
    // Nothing is cached, so each call resolves both providers again and yields a new verb; a null
    // result throws NullPointerException.
    return Preconditions.checkNotNull(
      module.lookupVerb(configServiceProvider.get(), licenseServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CommandLineVerb> create(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<LicenseService> licenseServiceProvider) {  
    return new MainModule_LookupVerbFactory(module, configServiceProvider, licenseServiceProvider);
  }
}
