/*
 * Dagger factory that builds a LicenseServiceImpl from a ConfigService provider.
 */
package com.obbevia.agent.services;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LicenseServiceImpl_Factory implements Factory<LicenseServiceImpl> {
  private final Provider<ConfigService> configServiceProvider;

  public LicenseServiceImpl_Factory(Provider<ConfigService> configServiceProvider) {  
    // Only checked when assertions are enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public LicenseServiceImpl get() {  
    // A new service per call; its license data still lives in the static field that all instances
    // share.
    return new LicenseServiceImpl(configServiceProvider.get());
  }

  public static Factory<LicenseServiceImpl> create(Provider<ConfigService> configServiceProvider) {  
    return new LicenseServiceImpl_Factory(configServiceProvider);
  }
}
