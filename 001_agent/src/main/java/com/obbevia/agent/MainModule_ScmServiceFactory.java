/*
 * Supplies ScmActionService by reading the current ConfigService from its provider and passing it
 * to MainModule.scmService on each get(); the scan listener, scan verb and test verb factories
 * here take this service as an input.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ScmActionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ScmServiceFactory implements Factory<ScmActionService> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  public MainModule_ScmServiceFactory(
      MainModule module, Provider<ConfigService> configServiceProvider) {
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public ScmActionService get() {
    // A null from the module method becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.scmService(configServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScmActionService> create(
      MainModule module, Provider<ConfigService> configServiceProvider) {
    return new MainModule_ScmServiceFactory(module, configServiceProvider);
  }
}
