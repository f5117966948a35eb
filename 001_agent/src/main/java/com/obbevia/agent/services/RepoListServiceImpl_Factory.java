/*
 * Dagger factory that builds a RepoListServiceImpl from a ConfigService provider.
 */
package com.obbevia.agent.services;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RepoListServiceImpl_Factory implements Factory<RepoListServiceImpl> {
  private final Provider<ConfigService> configServiceProvider;

  public RepoListServiceImpl_Factory(Provider<ConfigService> configServiceProvider) {  
    // Only checked when assertions are enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public RepoListServiceImpl get() {  
    // Each call makes a new service with the ConfigService the provider returns at that moment.
    return new RepoListServiceImpl(configServiceProvider.get());
  }

  public static Factory<RepoListServiceImpl> create(Provider<ConfigService> configServiceProvider) {  
    return new RepoListServiceImpl_Factory(configServiceProvider);
  }
}
