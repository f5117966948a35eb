/*
 * Injection factory for SCMTaskDispatcher. Each get() takes the config service and the current set
 * of task listeners from their providers. It then builds a new dispatcher, which registers those
 * listeners on its own event bus.
 */
package com.obbevia.agent.services.task;

import com.obbevia.agent.services.ConfigService;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class SCMTaskDispatcher_Factory implements Factory<SCMTaskDispatcher> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<Set<TaskListener>> taskListenersProvider;

  public SCMTaskDispatcher_Factory(
      Provider<ConfigService> configServiceProvider,
      Provider<Set<TaskListener>> taskListenersProvider) {
    // Checked only when the JVM runs with assertions enabled.
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert taskListenersProvider != null;
    this.taskListenersProvider = taskListenersProvider;
  }

  @Override
  public SCMTaskDispatcher get() {    
    return new SCMTaskDispatcher(configServiceProvider.get(), taskListenersProvider.get());
  }

  /**
   * Static creation entry point taking the same two providers as the constructor.
   */
  public static Factory<SCMTaskDispatcher> create(
      Provider<ConfigService> configServiceProvider,
      Provider<Set<TaskListener>> taskListenersProvider) {
    return new SCMTaskDispatcher_Factory(configServiceProvider, taskListenersProvider);
  }
}
