/*
 * Supplies RepoListService instances to Dagger by asking the ConfigService provider for its
 * current value and handing it to MainModule.repoListService on every get() call.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.RepoListService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_RepoListServiceFactory implements Factory<RepoListService> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  public MainModule_RepoListServiceFactory(
      MainModule module, Provider<ConfigService> configServiceProvider) {
    // These asserts only fire when the JVM runs with assertions enabled; otherwise a null argument
    // is stored and fails later with a NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public RepoListService get() {
    return Preconditions.checkNotNull(
        module.repoListService(configServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RepoListService> create(
      MainModule module, Provider<ConfigService> configServiceProvider) {
    return new MainModule_RepoListServiceFactory(module, configServiceProvider);
  }
}
