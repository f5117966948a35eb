/*
 * Injection factory for ScanListener. Each get() fetches the config, comms, scan, SCM action and
 * clone manager services from their providers, in that order, and passes them to the listener
 * constructor. Each call to get() constructs a new listener object.
 */
package com.obbevia.agent.services.task;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.engine.common.clone.CloneManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScanListener_Factory implements Factory<ScanListener> {
  /**
   * One provider per constructor argument; each is queried on every get() rather than once.
   */
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<CommsService> commsServiceProvider;

  private final Provider<ScanService> scanServiceProvider;

  private final Provider<ScmActionService> scmActionServiceProvider;

  private final Provider<CloneManager> cloneManagerProvider;

  public ScanListener_Factory(
      Provider<ConfigService> configServiceProvider,
      Provider<CommsService> commsServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmActionServiceProvider,
      Provider<CloneManager> cloneManagerProvider) {
    // These null checks take effect only with JVM assertions enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert commsServiceProvider != null;
    this.commsServiceProvider = commsServiceProvider;
    assert scanServiceProvider != null;
    this.scanServiceProvider = scanServiceProvider;
    assert scmActionServiceProvider != null;
    this.scmActionServiceProvider = scmActionServiceProvider;
    assert cloneManagerProvider != null;
    this.cloneManagerProvider = cloneManagerProvider;
  }

  @Override
  public ScanListener get() {    
    // Argument order must match the ScanListener constructor: config, comms, scan, SCM action,
    // clone manager.
    return new ScanListener(
        configServiceProvider.get(),
        commsServiceProvider.get(),
        scanServiceProvider.get(),
        scmActionServiceProvider.get(),
        cloneManagerProvider.get());
  }

  /**
   * Static creation entry point, equivalent to the constructor.
   */
  public static Factory<ScanListener> create(
      Provider<ConfigService> configServiceProvider,
      Provider<CommsService> commsServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmActionServiceProvider,
      Provider<CloneManager> cloneManagerProvider) {
    return new ScanListener_Factory(
        configServiceProvider,
        commsServiceProvider,
        scanServiceProvider,
        scmActionServiceProvider,
        cloneManagerProvider);
  }
}
