/*
 * Dagger factory for the activateVerb binding. It stores the module and two providers; each get()
 * asks both providers for a current value, passes them to MainModule.activateVerb and returns the
 * new ActivateCommand.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.AgentActivationService;
import com.obbevia.agent.services.ConfigService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ActivateVerbFactory implements Factory<CommandLineVerb> {
  private final MainModule module;

  private final Provider<AgentActivationService> activationserviceProvider;

  private final Provider<ConfigService> configServiceProvider;

  public MainModule_ActivateVerbFactory(MainModule module,
      Provider<AgentActivationService> activationserviceProvider,
      Provider<ConfigService> configServiceProvider) {  
    // These asserts run only when the JVM has assertions enabled (-ea). Otherwise a null argument
    // is accepted here and fails later, in get().
    assert module != null;
    this.module = module;
    assert activationserviceProvider != null;
    this.activationserviceProvider = activationserviceProvider;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public CommandLineVerb get() {  
    // The providers are called on every get() and nothing is cached here. A null result from the
    // module method makes checkNotNull throw NullPointerException with this message.
    return Preconditions.checkNotNull(
      module.activateVerb(activationserviceProvider.get(), configServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CommandLineVerb> create(MainModule module,
      Provider<AgentActivationService> activationserviceProvider,
      Provider<ConfigService> configServiceProvider) {  
    return new MainModule_ActivateVerbFactory(module, activationserviceProvider, configServiceProvider);
  }
}
