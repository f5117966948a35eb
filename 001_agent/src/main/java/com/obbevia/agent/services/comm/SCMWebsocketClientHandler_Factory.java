/*
 * Supplies SCMWebsocketClientHandler instances for Dagger. The factory holds only a TaskDispatcher
 * provider, and `create` wraps that provider in a new factory.
 */
package com.obbevia.agent.services.comm;

import com.obbevia.agent.services.task.TaskDispatcher;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SCMWebsocketClientHandler_Factory implements Factory<SCMWebsocketClientHandler> {
  private final Provider<TaskDispatcher> dispatcherProvider;

  public SCMWebsocketClientHandler_Factory(Provider<TaskDispatcher> dispatcherProvider) {  
    assert dispatcherProvider != null;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public SCMWebsocketClientHandler get() {  
    // Each `get` builds a new handler, giving it whatever TaskDispatcher the provider returns at
    // that moment.
    return new SCMWebsocketClientHandler(dispatcherProvider.get());
  }

  public static Factory<SCMWebsocketClientHandler> create(Provider<TaskDispatcher> dispatcherProvider) {  
    return new SCMWebsocketClientHandler_Factory(dispatcherProvider);
  }
}
