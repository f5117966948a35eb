/*
 * Injection factory for VulnMethodListener. Each get() asks the comms, methods engine and clone
 * manager providers for instances and passes them in that order to the listener constructor.
 */
package com.obbevia.agent.services.task;

import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.engine.common.clone.CloneManager;
import com.obbevia.engine.methods.MethodsEngine;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds VulnMethodListener for injection. Each get() creates a new listener.
 */
public final class VulnMethodListener_Factory implements Factory<VulnMethodListener> {
  private final Provider<CommsService> commsProvider;

  private final Provider<MethodsEngine> methodsEngineProvider;

  private final Provider<CloneManager> cloneManagerProvider;

  public VulnMethodListener_Factory(
      Provider<CommsService> commsProvider, Provider<MethodsEngine> methodsEngineProvider,
      Provider<CloneManager> cloneManagerProvider) {
    // Null checks apply only when the JVM runs with assertions enabled.
    assert commsProvider != null;
    this.commsProvider = commsProvider;
    assert methodsEngineProvider != null;
    this.methodsEngineProvider = methodsEngineProvider;
    assert cloneManagerProvider != null;
    this.cloneManagerProvider = cloneManagerProvider;
  }

  @Override
  public VulnMethodListener get() {    
    // Providers are queried on every call, so the listener gets whatever instances they supply at
    // that moment.
    return new VulnMethodListener(commsProvider.get(), methodsEngineProvider.get(), cloneManagerProvider.get());
  }

  /**
   * Static creation entry point with the same arguments as the constructor.
   */
  public static Factory<VulnMethodListener> create(
      Provider<CommsService> commsProvider, Provider<MethodsEngine> methodsEngineProvider,
      Provider<CloneManager> cloneManagerProvider) {
    return new VulnMethodListener_Factory(commsProvider, methodsEngineProvider, cloneManagerProvider);
  }
}
