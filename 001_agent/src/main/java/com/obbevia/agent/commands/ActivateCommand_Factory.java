/*
 * Dagger Factory that builds a new ActivateCommand on each get(), pulling one
 * AgentActivationService and one ConfigService from its providers at that moment.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.AgentActivationService;
import com.obbevia.agent.services.ConfigService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivateCommand_Factory implements Factory<ActivateCommand> {
  private final Provider<AgentActivationService> activationServiceProvider;

  private final Provider<ConfigService> configServiceProvider;

  public ActivateCommand_Factory(
      Provider<AgentActivationService> activationServiceProvider,
      Provider<ConfigService> configServiceProvider) {
    // These null checks run only when assertions are enabled with -ea.
    assert activationServiceProvider != null;
    this.activationServiceProvider = activationServiceProvider;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public ActivateCommand get() {
    // Whether instances share services depends on the providers, since get() is called on each one
    // per construction.
    return new ActivateCommand(activationServiceProvider.get(), configServiceProvider.get());
  }

  public static Factory<ActivateCommand> create(
      Provider<AgentActivationService> activationServiceProvider,
      Provider<ConfigService> configServiceProvider) {
    return new ActivateCommand_Factory(activationServiceProvider, configServiceProvider);
  }
}
