/*
 * Supplies CronService instances for Dagger. Each `get` takes a CommsService and a ConfigService
 * from their providers and passes them to the injected constructor. `create` wraps the two
 * providers, and the constructor asserts, when assertions are enabled, that neither is null.
 */
package com.obbevia.agent.services.cron;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.comm.CommsService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CronService_Factory implements Factory<CronService> {
  private final Provider<CommsService> commsProvider;

  private final Provider<ConfigService> configServiceProvider;

  public CronService_Factory(
      Provider<CommsService> commsProvider, 
      Provider<ConfigService> configServiceProvider) {  
    assert commsProvider != null;
    this.commsProvider = commsProvider;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public CronService get() {  
    return new CronService(
        commsProvider.get(), 
        configServiceProvider.get());
  }

  public static Factory<CronService> create(
      Provider<CommsService> commsProvider, 
      Provider<ConfigService> configServiceProvider) {  
    return new CronService_Factory(
        commsProvider, 
        configServiceProvider);
  }
}
