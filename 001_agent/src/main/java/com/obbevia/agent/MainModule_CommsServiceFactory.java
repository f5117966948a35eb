/*
 * Dagger factory for the CommsService binding. get() resolves the config, console-version and
 * SCM-action providers, passes them with the task-dispatcher provider to MainModule.commsService,
 * and rejects a null result. It caches nothing, so each get() builds a new WSCommsService; the
 * single instance that @Singleton promises has to come from whatever wraps this factory.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.services.task.TaskDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_CommsServiceFactory implements Factory<CommsService> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ConsoleVersionService> versionServiceProvider;

  private final Provider<ScmActionService> scmActionServiceProvider;

  /**
   * Kept as a provider and passed on unresolved, unlike the other three.
   */
  private final Provider<TaskDispatcher> taskDispatcherProvider;

  public MainModule_CommsServiceFactory(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<ScmActionService> scmActionServiceProvider,
      Provider<TaskDispatcher> taskDispatcherProvider) {  
    // Assertions only: under default JVM settings these checks are skipped.
    assert module != null;
    this.module = module;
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
  public CommsService get() {  
    // taskDispatcherProvider is handed over without get(). Resolving it here would build the
    // dispatcher and its listeners, which themselves request CommsService, before this call
    // returned.
    return Preconditions.checkNotNull(
      module.commsService(configServiceProvider.get(), versionServiceProvider.get(), scmActionServiceProvider.get(), taskDispatcherProvider), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CommsService> create(MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<ConsoleVersionService> versionServiceProvider,
      Provider<ScmActionService> scmActionServiceProvider,
      Provider<TaskDispatcher> taskDispatcherProvider) {  
    return new MainModule_CommsServiceFactory(module, configServiceProvider, versionServiceProvider, scmActionServiceProvider, taskDispatcherProvider);
  }
}
