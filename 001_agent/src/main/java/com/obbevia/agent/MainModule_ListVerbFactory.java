/*
 * Dagger factory for the list verb: each get() fetches a RepoListService and returns the
 * ListCommand that MainModule.listVerb builds from it.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.RepoListService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ListVerbFactory implements Factory<CommandLineVerb> {
  private final MainModule module;

  private final Provider<RepoListService> repoListServiceProvider;

  public MainModule_ListVerbFactory(MainModule module,
      Provider<RepoListService> repoListServiceProvider) {  
    // Null checks via assert, effective only with assertions enabled.
    assert module != null;
    this.module = module;
    assert repoListServiceProvider != null;
    this.repoListServiceProvider = repoListServiceProvider;
  }

  @Override
  public CommandLineVerb get() {  
    // The provider is asked again on each call. checkNotNull throws NullPointerException if
    // listVerb returns null.
    return Preconditions.checkNotNull(
      module.listVerb(repoListServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CommandLineVerb> create(MainModule module,
      Provider<RepoListService> repoListServiceProvider) {  
    return new MainModule_ListVerbFactory(module, repoListServiceProvider);
  }
}
