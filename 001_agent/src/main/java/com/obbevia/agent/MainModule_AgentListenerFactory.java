/*
 * Dagger factory for the agent task listener: each get() calls agentListener on the held module,
 * returns a new AgentListener, and throws NullPointerException if the module returns null.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.task.TaskListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainModule_AgentListenerFactory implements Factory<TaskListener> {
  private final MainModule module;

  public MainModule_AgentListenerFactory(MainModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public TaskListener get() {  
    return Preconditions.checkNotNull(
      module.agentListener(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TaskListener> create(MainModule module) {  
    return new MainModule_AgentListenerFactory(module);
  }
}
