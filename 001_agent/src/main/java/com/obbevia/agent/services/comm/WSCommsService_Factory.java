/*
 * Supplies WSCommsService instances for Dagger. The constructor asserts, when assertions are
 * enabled, that none of the four providers is null, and `create` wraps them in a new factory.
 */
package com.obbevia.agent.services.comm;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.task.TaskDispatcher;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WSCommsService_Factory implements Factory<WSCommsService> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  private final Provider<ScmActionService> scmActionServiceProvider;

  private final Provider<TaskDispatcher> taskDispatcherProvider;

  public WSCommsService_Factory(
      Provider<ConfigService> configServiceProvider, 
      Provider<ConsoleVersionService> versionServiceProvider, 
      Provider<ScmActionService> scmActionServiceProvider, 
      Provider<TaskDispatcher> taskDispatcherProvider) {  
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert versionServiceProvider != null;
    this.versionServiceProvider = versionServiceProvider;
    assert scmActionServiceProvider != null;
    this.scmActionServiceProvider = scmActionServiceProvider;
    assert taskDispatcherProvider != null;
    this.taskDispatcherProvider = taskDispatcherProvider;
  }

  @Override
  public WSCommsService get() {  
    // Config, version and SCM action services are resolved on each `get`, but the TaskDispatcher
    // provider itself is passed through. WSCommsService can then ask it for a dispatcher on every
    // connect and reconnect rather than holding one fixed instance.
    return new WSCommsService(
        configServiceProvider.get(), 
        versionServiceProvider.get(), 
        scmActionServiceProvider.get(), 
        taskDispatcherProvider);
  }

  public static Factory<WSCommsService> create(
      Provider<ConfigService> configServiceProvider, 
      Provider<ConsoleVersionService> versionServiceProvider, 
      Provider<ScmActionService> scmActionServiceProvider, 
      Provider<TaskDispatcher> taskDispatcherProvider) {  
    return new WSCommsService_Factory(
        configServiceProvider, 
        versionServiceProvider, 
        scmActionServiceProvider, 
        taskDispatcherProvider);
  }
}
