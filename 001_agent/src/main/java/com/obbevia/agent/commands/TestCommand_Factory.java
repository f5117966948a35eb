/*
 * Builds TestCommand instances for dependency injection. The factory holds one Provider per
 * constructor argument. Each get() call pulls a value from all four providers and passes them to
 * the TestCommand constructor in a fixed order: config, match, SCM action, scan. create() is a
 * static shortcut for the constructor.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.MatchService;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScmActionService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TestCommand_Factory implements Factory<TestCommand> {
  private final Provider<ConfigService> configServiceProvider;
    
  private final Provider<MatchService> matchServiceProvider;
    
  private final Provider<ScmActionService> scmServiceProvider;
    
  private final Provider<ScanService> scanServiceProvider;

  public TestCommand_Factory(
      Provider<ConfigService> configServiceProvider,
      Provider<MatchService> matchServiceProvider,
      Provider<ScmActionService> scmServiceProvider,
      Provider<ScanService> scanServiceProvider) {  
    // These checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and the failure appears later, in get().
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;  
    assert matchServiceProvider != null;
    this.matchServiceProvider = matchServiceProvider;  
    assert scmServiceProvider != null;
    this.scmServiceProvider = scmServiceProvider;  
    assert scanServiceProvider != null;
    this.scanServiceProvider = scanServiceProvider;
  }

  /**
   * Each call asks every provider again, so whether commands share service instances depends on
   * how the providers are scoped.
   */
  @Override
  public TestCommand get() {    return new TestCommand(
        configServiceProvider.get(),
        matchServiceProvider.get(),
        scmServiceProvider.get(),
        scanServiceProvider.get()
    );  }

  public static Factory<TestCommand> create(
      Provider<ConfigService> configServiceProvider,
      Provider<MatchService> matchServiceProvider,
      Provider<ScmActionService> scmServiceProvider,
      Provider<ScanService> scanServiceProvider) {  
    return new TestCommand_Factory(
        configServiceProvider,
        matchServiceProvider,
        scmServiceProvider,
        scanServiceProvider);
  }
}
