/*
 * Creates the test CommandLineVerb by fetching config, match, scan and SCM action services from
 * their providers and passing them, in that order, to MainModule.testVerb. It shares ScanService
 * and ScmActionService with the scan verb but takes MatchService directly where the scan verb
 * takes license and console-version services. Each get() repeats the provider lookups and the
 * module call.
 */
package com.obbevia.agent;

import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.MatchService;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScmActionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_TestVerbFactory implements Factory<CommandLineVerb> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<MatchService> matchServiceProvider;

  private final Provider<ScanService> scanServiceProvider;

  private final Provider<ScmActionService> scmServiceProvider;

  public MainModule_TestVerbFactory(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<MatchService> matchServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmServiceProvider) {
    // Null checks here run only with assertions enabled; a null provider otherwise shows up as a
    // NullPointerException when get() dereferences it.
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert matchServiceProvider != null;
    this.matchServiceProvider = matchServiceProvider;
    assert scanServiceProvider != null;
    this.scanServiceProvider = scanServiceProvider;
    assert scmServiceProvider != null;
    this.scmServiceProvider = scmServiceProvider;
  }

  @Override
  public CommandLineVerb get() {
    // A null return from testVerb is rejected by checkNotNull with a NullPointerException, so a
    // CommandLineVerb handed out is never null.
    return Preconditions.checkNotNull(
        module.testVerb(
            configServiceProvider.get(),
            matchServiceProvider.get(),
            scanServiceProvider.get(),
            scmServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static helper equal to calling the constructor.
   */
  public static Factory<CommandLineVerb> create(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<MatchService> matchServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmServiceProvider) {
    return new MainModule_TestVerbFactory(
        module,
        configServiceProvider,
        matchServiceProvider,
        scanServiceProvider,
        scmServiceProvider);
  }
}
