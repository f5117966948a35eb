/*
 * Dagger factory for ScanServiceImpl. It holds one provider per constructor argument and builds a
 * new instance on every get() call; the factory itself keeps no instance.
 */
package com.obbevia.agent.services;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScanServiceImpl_Factory implements Factory<ScanServiceImpl> {
  private final Provider<ConfigService> configServiceProvider;
  private final Provider<ConsoleVersionService> versionServiceProvider;
  private final Provider<LicenseService> licenseServiceProvider;
  private final Provider<MatchService> matchServiceProvider;
  /**
   * Null providers are caught here only when assertions are enabled. Otherwise a null provider
   * fails later, with a NullPointerException in get().
   */
  public ScanServiceImpl_Factory(Provider<ConfigService> configServiceProvider, Provider<ConsoleVersionService> versionServiceProvider, Provider<LicenseService> licenseServiceProvider, Provider<MatchService> matchServiceProvider) {  
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert versionServiceProvider != null;
    this.versionServiceProvider = versionServiceProvider;
    assert licenseServiceProvider != null;
    this.licenseServiceProvider = licenseServiceProvider;
    assert matchServiceProvider != null;
    this.matchServiceProvider = matchServiceProvider;
  }

  @Override
  public ScanServiceImpl get() {  
    // Each provider is asked for a fresh value in constructor order: config, version, license,
    // then match.
    return new ScanServiceImpl(configServiceProvider.get(), versionServiceProvider.get(), licenseServiceProvider.get(), matchServiceProvider.get());  }

  /**
   * Static shortcut for the constructor, taking the same four providers.
   */
  public static Factory<ScanServiceImpl> create(Provider<ConfigService> configServiceProvider, Provider<ConsoleVersionService> versionServiceProvider, Provider<LicenseService> licenseServiceProvider, Provider<MatchService> matchServiceProvider) {  
    return new ScanServiceImpl_Factory(configServiceProvider, versionServiceProvider, licenseServiceProvider, matchServiceProvider);  
	}
}
