/*
 * Dagger factory that builds a new ScmActionServiceImpl from the config service provider on each
 * get() call; create is a static shortcut for the constructor.
 */
package com.obbevia.agent.services;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScmActionServiceImpl_Factory implements Factory<ScmActionServiceImpl> {
  private final Provider<ConfigService> configServiceProvider;
  public ScmActionServiceImpl_Factory(Provider<ConfigService> configServiceProvider) {  
    // This null check runs only when assertions are enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public ScmActionServiceImpl get() {  
    return new ScmActionServiceImpl(configServiceProvider.get());  }

  public static Factory<ScmActionServiceImpl> create(Provider<ConfigService> configServiceProvider) {  
    return new ScmActionServiceImpl_Factory(configServiceProvider);  
	}
}
