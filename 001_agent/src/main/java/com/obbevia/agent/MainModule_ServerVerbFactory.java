/*
 * Provides the server CommandLineVerb, built by MainModule.serverVerb from whatever CommsService
 * the provider returns when get() is called; unlike the scan and test verbs it takes no
 * ConfigService.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.comm.CommsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ServerVerbFactory implements Factory<CommandLineVerb> {
  private final MainModule module;

  private final Provider<CommsService> commsServiceProvider;

  public MainModule_ServerVerbFactory(
      MainModule module, Provider<CommsService> commsServiceProvider) {
    assert module != null;
    this.module = module;
    assert commsServiceProvider != null;
    this.commsServiceProvider = commsServiceProvider;
  }

  @Override
  public CommandLineVerb get() {
    // The comms service is resolved here, not in the constructor, and a null verb throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.serverVerb(commsServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CommandLineVerb> create(
      MainModule module, Provider<CommsService> commsServiceProvider) {
    return new MainModule_ServerVerbFactory(module, commsServiceProvider);
  }
}
