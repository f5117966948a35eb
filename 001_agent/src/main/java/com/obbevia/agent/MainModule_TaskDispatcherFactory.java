/*
 * Builds the TaskDispatcher from the current ConfigService and a Set of TaskListener objects, both
 * fetched from providers inside get() and passed to MainModule.taskDispatcher. The listener
 * factories in this package each yield a single TaskListener, while this factory asks for a whole
 * set through one provider.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.task.TaskDispatcher;
import com.obbevia.agent.services.task.TaskListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

public final class MainModule_TaskDispatcherFactory implements Factory<TaskDispatcher> {
  private final MainModule module;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<Set<TaskListener>> taskListenersProvider;

  public MainModule_TaskDispatcherFactory(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<Set<TaskListener>> taskListenersProvider) {
    assert module != null;
    this.module = module;
    assert configServiceProvider != null;
    this.configServiceProvider = configServiceProvider;
    assert taskListenersProvider != null;
    this.taskListenersProvider = taskListenersProvider;
  }

  @Override
  public TaskDispatcher get() {
    // Config is resolved before the listener set because of left-to-right argument evaluation; a
    // null dispatcher raises NullPointerException.
    return Preconditions.checkNotNull(
        module.taskDispatcher(configServiceProvider.get(), taskListenersProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TaskDispatcher> create(
      MainModule module,
      Provider<ConfigService> configServiceProvider,
      Provider<Set<TaskListener>> taskListenersProvider) {
    return new MainModule_TaskDispatcherFactory(module, configServiceProvider, taskListenersProvider);
  }
}
