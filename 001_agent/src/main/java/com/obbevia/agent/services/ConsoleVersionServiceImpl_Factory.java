/*
 * Dagger factory that builds a ConsoleVersionServiceImpl from a ConfigService provider.
 */
package com.obbevia.agent.services;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConsoleVersionServiceImpl_Factory implements Factory<ConsoleVersionServiceImpl> {
  private final Provider<ConfigService> configServiceProvider;

  public ConsoleVersionServiceImpl_Factory(Provider<ConfigService> configServiceProvider) {  
    // The null check only runs when the JVM has assertions enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public ConsoleVersionServiceImpl get() {  
    // Each call constructs a new service and asks the provider for its ConfigService again.
    return new ConsoleVersionServiceImpl(configServiceProvider.get());
  }

  public static Factory<ConsoleVersionServiceImpl> create(Provider<ConfigService> configServiceProvider) {  
    return new ConsoleVersionServiceImpl_Factory(configServiceProvider);
  }
}
