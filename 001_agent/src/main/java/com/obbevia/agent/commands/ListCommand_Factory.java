/*
 * Dagger Factory that constructs a new ListCommand on each get(), with the RepoListService its
 * provider returns at that moment.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.RepoListService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ListCommand_Factory implements Factory<ListCommand> {
  private final Provider<RepoListService> repoListServiceProvider;

  public ListCommand_Factory(Provider<RepoListService> repoListServiceProvider) {
    // Checked only when assertions are enabled.
    assert repoListServiceProvider != null;
    this.repoListServiceProvider = repoListServiceProvider;
  }

  @Override
  public ListCommand get() {
    return new ListCommand(repoListServiceProvider.get());
  }

  /**
   * Static shorthand for the constructor.
   */
  public static Factory<ListCommand> create(Provider<RepoListService> repoListServiceProvider) {
    return new ListCommand_Factory(repoListServiceProvider);
  }
}
