/*
 * Dagger factory binding MethodsEngine: each get() calls methodsEngine on the held module, which
 * returns a new ClassMethodsEngine, and throws NullPointerException on a null return.
 */
package com.obbevia.agent;

import com.obbevia.engine.methods.MethodsEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainModule_MethodsEngineFactory implements Factory<MethodsEngine> {
  private final MainModule module;

  public MainModule_MethodsEngineFactory(MainModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public MethodsEngine get() {  
    return Preconditions.checkNotNull(
      module.methodsEngine(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MethodsEngine> create(MainModule module) {  
    return new MainModule_MethodsEngineFactory(module);
  }
}
