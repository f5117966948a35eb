/*
 * Dagger factory for the config verb: each get() fetches a ConfigService from its provider, passes
 * it to MainModule.configVerb and returns the resulting ConfigCommand.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.ConfigService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ConfigVerbFactory implements Factory<CommandLineVerb> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  public MainModule_ConfigVerbFactory(MainModule module,
      Provider<ConfigService> configServiceProvider) {  
    // Null checks via assert, active only with -ea.
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public CommandLineVerb get() {  
    // checkNotNull throws NullPointerException with this message if configVerb ever returns null.
    return Preconditions.checkNotNull(
      module.configVerb(configServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CommandLineVerb> create(MainModule module,
      Provider<ConfigService> configServiceProvider) {  
    return new MainModule_ConfigVerbFactory(module, configServiceProvider);
  }
}
