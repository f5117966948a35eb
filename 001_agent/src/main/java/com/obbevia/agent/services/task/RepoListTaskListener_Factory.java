/*
 * Injection factory that builds a RepoListTaskListener from three providers. Each get() asks every
 * provider for an instance and passes them to the listener constructor in the order comms, config,
 * repo list, so it returns a new listener on every call.
 */
package com.obbevia.agent.services.task;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.RepoListService;
import com.obbevia.agent.services.comm.CommsService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RepoListTaskListener_Factory implements Factory<RepoListTaskListener> {
  private final Provider<CommsService> commsServiceProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<RepoListService> repoListServiceProvider;

  public RepoListTaskListener_Factory(
      Provider<CommsService> commsServiceProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<RepoListService> repoListServiceProvider) {
    // These null checks run only when assertions are enabled in the JVM.
    assert commsServiceProvider != null;
    this.commsServiceProvider = commsServiceProvider;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert repoListServiceProvider != null;
    this.repoListServiceProvider = repoListServiceProvider;
  }

  @Override
  public RepoListTaskListener get() {    
    return new RepoListTaskListener(
        commsServiceProvider.get(), configServiceProvider.get(), repoListServiceProvider.get());
  }

  /**
   * Static creation entry point, equivalent to calling the constructor with the same providers.
   */
  public static Factory<RepoListTaskListener> create(
      Provider<CommsService> commsServiceProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<RepoListService> repoListServiceProvider) {
    return new RepoListTaskListener_Factory(
        commsServiceProvider, configServiceProvider, repoListServiceProvider);
  }
}
