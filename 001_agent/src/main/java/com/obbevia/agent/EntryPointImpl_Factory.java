/*
 * Dagger factory that builds an EntryPointImpl from three providers. The constructor stores the
 * providers for config, console version and the verb set. Each get() fetches the current value of
 * every dependency at call time and constructs a new EntryPointImpl from them. create is the
 * static helper used to obtain such a factory.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class EntryPointImpl_Factory implements Factory<EntryPointImpl> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  private final Provider<Set<CommandLineVerb>> verbBeansProvider;

  public EntryPointImpl_Factory(Provider<ConfigService> configServiceProvider, Provider<ConsoleVersionService> versionServiceProvider, Provider<Set<CommandLineVerb>> verbBeansProvider) {  
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert versionServiceProvider != null;
    this.versionServiceProvider = versionServiceProvider;
    assert verbBeansProvider != null;
    this.verbBeansProvider = verbBeansProvider;
  }

  @Override
  public EntryPointImpl get() {    
    // Returns a new instance per call; any sharing depends on what the supplied providers return.
    return new EntryPointImpl(configServiceProvider.get(), versionServiceProvider.get(), verbBeansProvider.get());  
  }

  public static Factory<EntryPointImpl> create(Provider<ConfigService> configServiceProvider, Provider<ConsoleVersionService> versionServiceProvider, Provider<Set<CommandLineVerb>> verbBeansProvider) {  
    return new EntryPointImpl_Factory(configServiceProvider, versionServiceProvider, verbBeansProvider);  
  }
}
