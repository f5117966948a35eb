/*
 * Dagger factory for agentActivationService. get() resolves the ConfigService and
 * ConsoleVersionService providers in that order, hands them to the module method and returns its
 * AgentActivationServiceImpl, rejecting null.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.AgentActivationService;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_AgentActivationServiceFactory implements Factory<AgentActivationService> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  public MainModule_AgentActivationServiceFactory(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider) {  
    // These are assertion checks only, active under -ea. Without that flag, a null provider
    // surfaces as a NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert versionServiceProvider != null;
    this.versionServiceProvider = versionServiceProvider;
  }

  @Override
  public AgentActivationService get() {  
    // Nothing is cached, so each call yields a new service.
    return Preconditions.checkNotNull(
      module.agentActivationService(configServiceProvider.get(), versionServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds the same factory as the constructor, with the arguments in the same order.
   */
  public static Factory<AgentActivationService> create(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider) {  
    return new MainModule_AgentActivationServiceFactory(module, configServiceProvider, versionServiceProvider);
  }
}
