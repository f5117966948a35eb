/*
 * Dagger Factory that constructs a new ConfigCommand on each get(), using the ConfigService its
 * provider supplies at that moment.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.ConfigService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConfigCommand_Factory implements Factory<ConfigCommand> {
  private final Provider<ConfigService> configServiceProvider;

  public ConfigCommand_Factory(Provider<ConfigService> configServiceProvider) {
    // Checked only when assertions are enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public ConfigCommand get() {
    return new ConfigCommand(configServiceProvider.get());
  }

  /**
   * Static shorthand for the constructor.
   */
  public static Factory<ConfigCommand> create(Provider<ConfigService> configServiceProvider) {
    return new ConfigCommand_Factory(configServiceProvider);
  }
}
