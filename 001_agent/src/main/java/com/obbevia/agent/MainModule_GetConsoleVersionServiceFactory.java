/*
 * Dagger factory for ConsoleVersionService: get() takes a ConfigService from its provider and
 * returns the ConsoleVersionServiceImpl built by MainModule.getConsoleVersionService.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_GetConsoleVersionServiceFactory implements Factory<ConsoleVersionService> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  public MainModule_GetConsoleVersionServiceFactory(MainModule module,
      Provider<ConfigService> configServiceProvider) {  
    // The asserts guard against null only when assertions are enabled. Otherwise a null provider
    // fails on the first get().
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public ConsoleVersionService get() {  
    // No caching: each call yields a new instance, or throws NullPointerException if the module
    // returns null.
    return Preconditions.checkNotNull(
      module.getConsoleVersionService(configServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ConsoleVersionService> create(MainModule module,
      Provider<ConfigService> configServiceProvider) {  
    return new MainModule_GetConsoleVersionServiceFactory(module, configServiceProvider);
  }
}
