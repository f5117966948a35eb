/*
 * Dagger factory for ServerCommand: each get() builds a new ServerCommand around whatever its
 * provider returns at that moment, and create calls the same constructor.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.comm.CommsService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServerCommand_Factory implements Factory<ServerCommand> {
  private final Provider<CommsService> serviceProvider;

  public ServerCommand_Factory(Provider<CommsService> serviceProvider) {
    // Checked only when assertions are enabled; a null would otherwise surface at the first get().
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public ServerCommand get() {
    return new ServerCommand(serviceProvider.get());
  }

  public static Factory<ServerCommand> create(Provider<CommsService> serviceProvider) {
    return new ServerCommand_Factory(serviceProvider);
  }
}
