/*
 * Builds the repo-list TaskListener on demand: get() resolves the comms, config and repo-list
 * service providers and passes their values to MainModule.repoListTaskListener. The static create
 * method wraps the constructor and returns the instance typed as Factory<TaskListener>, so callers
 * need only the interface.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.RepoListService;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.services.task.TaskListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_RepoListTaskListenerFactory implements Factory<TaskListener> {
  private final MainModule module;

  private final Provider<CommsService> commsServiceProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<RepoListService> repoListServiceProvider;

  public MainModule_RepoListTaskListenerFactory(
      MainModule module,
      Provider<CommsService> commsServiceProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<RepoListService> repoListServiceProvider) {
    assert module != null;
    this.module = module;
    assert commsServiceProvider != null;
    this.commsServiceProvider = commsServiceProvider;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert repoListServiceProvider != null;
    this.repoListServiceProvider = repoListServiceProvider;
  }

  @Override
  public TaskListener get() {
    // Each call pulls a value from every provider, in the order of the module method's parameters,
    // so whether the listener shares services with other objects depends on how those providers
    // behave, not on this class. A null result from the module method throws NullPointerException
    // with the given message.
    return Preconditions.checkNotNull(
        module.repoListTaskListener(
            commsServiceProvider.get(),
            configServiceProvider.get(),
            repoListServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TaskListener> create(
      MainModule module,
      Provider<CommsService> commsServiceProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<RepoListService> repoListServiceProvider) {
    return new MainModule_RepoListTaskListenerFactory(
        module, commsServiceProvider, configServiceProvider, repoListServiceProvider);
  }
}
