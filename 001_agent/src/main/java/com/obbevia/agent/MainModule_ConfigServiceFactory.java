/*
 * Dagger factory for ConfigService: each get() calls configService on the module, which makes a
 * new ConfigServiceImpl, and throws NullPointerException on null. Any sharing of one instance
 * happens outside this factory.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainModule_ConfigServiceFactory implements Factory<ConfigService> {
  private final MainModule module;

  public MainModule_ConfigServiceFactory(MainModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ConfigService get() {  
    return Preconditions.checkNotNull(
      module.configService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ConfigService> create(MainModule module) {  
    return new MainModule_ConfigServiceFactory(module);
  }
}
