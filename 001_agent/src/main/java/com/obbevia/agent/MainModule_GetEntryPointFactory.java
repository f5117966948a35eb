/*
 * Dagger factory for EntryPoint. get() resolves the ConfigService, the ConsoleVersionService and
 * the whole Set<CommandLineVerb> from three providers, then calls MainModule.getEntryPoint to wrap
 * them in an EntryPointImpl.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

public final class MainModule_GetEntryPointFactory implements Factory<EntryPoint> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  /**
   * Supplies the full verb set. What each get() on it returns depends on the set binding behind
   * it, not on this class.
   */
  private final Provider<Set<CommandLineVerb>> verbsProvider;

  public MainModule_GetEntryPointFactory(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<Set<CommandLineVerb>> verbsProvider) {  
    // Assertion-only null checks, skipped unless the JVM runs with -ea.
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert versionServiceProvider != null;
    this.versionServiceProvider = versionServiceProvider;
    assert verbsProvider != null;
    this.verbsProvider = verbsProvider;
  }

  @Override
  public EntryPoint get() {  
    // Arguments are resolved left to right on every call, so each get() yields a new
    // EntryPointImpl; a null one throws NullPointerException.
    return Preconditions.checkNotNull(
      module.getEntryPoint(configServiceProvider.get(), versionServiceProvider.get(), verbsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EntryPoint> create(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<Set<CommandLineVerb>> verbsProvider) {  
    return new MainModule_GetEntryPointFactory(module, configServiceProvider, versionServiceProvider, verbsProvider);
  }
}
