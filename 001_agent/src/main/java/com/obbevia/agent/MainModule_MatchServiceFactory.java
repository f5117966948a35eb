/*
 * Dagger factory for MatchService: each get() calls matchService on the held module and returns a
 * new MatchServiceImpl, or throws NullPointerException if that method returns null.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.MatchService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainModule_MatchServiceFactory implements Factory<MatchService> {
  private final MainModule module;

  public MainModule_MatchServiceFactory(MainModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public MatchService get() {  
    return Preconditions.checkNotNull(
      module.matchService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MatchService> create(MainModule module) {  
    return new MainModule_MatchServiceFactory(module);
  }
}
