/*
 * Produces the scan TaskListener by resolving four providers (comms, config, scan service and SCM
 * action service) and passing their values in that order to MainModule.scanListener each time
 * get() runs. Nothing is cached here: the module instance and providers are held only so the
 * lookup can be deferred until the listener is requested.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.services.task.TaskListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ScanListenerFactory implements Factory<TaskListener> {
  private final MainModule module;

  private final Provider<CommsService> commsServiceProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ScanService> scanServiceProvider;

  private final Provider<ScmActionService> scmActionServiceProvider;

  public MainModule_ScanListenerFactory(
      MainModule module,
      Provider<CommsService> commsServiceProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmActionServiceProvider) {
    // These guards hold only with assertions enabled; without them a null provider surfaces first
    // as a NullPointerException from get(), not at construction.
    assert module != null;
    this.module = module;
    assert commsServiceProvider != null;
    this.commsServiceProvider = commsServiceProvider;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert scanServiceProvider != null;
    this.scanServiceProvider = scanServiceProvider;
    assert scmActionServiceProvider != null;
    this.scmActionServiceProvider = scmActionServiceProvider;
  }

  @Override
  public TaskListener get() {
    // If MainModule.scanListener returns null, Preconditions.checkNotNull throws
    // NullPointerException carrying the message below, so callers never receive a null listener.
    return Preconditions.checkNotNull(
        module.scanListener(
            commsServiceProvider.get(),
            configServiceProvider.get(),
            scanServiceProvider.get(),
            scmActionServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor, returning the interface type.
   */
  public static Factory<TaskListener> create(
      MainModule module,
      Provider<CommsService> commsServiceProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<ScanService> scanServiceProvider,
      Provider<ScmActionService> scmActionServiceProvider) {
    return new MainModule_ScanListenerFactory(
        module,
        commsServiceProvider,
        configServiceProvider,
        scanServiceProvider,
        scmActionServiceProvider);
  }
}
