/*
 * Provides a TaskListener built by MainModule.vulnMethodListener from a CommsService and a
 * MethodsEngine, the latter coming from the engine package rather than the agent services. Both
 * dependencies are read from their providers only when get() runs.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.services.task.TaskListener;
import com.obbevia.engine.methods.MethodsEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_VulnMethodListenerFactory implements Factory<TaskListener> {
    private final MainModule module;

    private final Provider<CommsService> commsServiceProvider;

    private final Provider<MethodsEngine> methodsEngineProvider;

    public MainModule_VulnMethodListenerFactory(
            MainModule module,
            Provider<CommsService> commsServiceProvider,
            Provider<MethodsEngine> methodsEngineProvider) {
        assert module != null;
        this.module = module;
        assert commsServiceProvider != null;
        this.commsServiceProvider = commsServiceProvider;
        assert methodsEngineProvider != null;
        this.methodsEngineProvider = methodsEngineProvider;
    }

    @Override
    public TaskListener get() {
        // The comms service is fetched before the methods engine; a null listener from the module
        // triggers a NullPointerException with the message below.
        return Preconditions.checkNotNull(
                module.vulnMethodListener(commsServiceProvider.get(), methodsEngineProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<TaskListener> create(
            MainModule module,
            Provider<CommsService> commsServiceProvider,
            Provider<MethodsEngine> methodsEngineProvider) {
        // Returns the interface type so callers depend only on Factory<TaskListener>.
        return new MainModule_VulnMethodListenerFactory(module, commsServiceProvider, methodsEngineProvider);
    }
}
