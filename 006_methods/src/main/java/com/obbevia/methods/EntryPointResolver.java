package com.obbevia.methods;

/**
 * Decides which methods may start a call chain.
 */
public interface EntryPointResolver {

  boolean isEntryPoint(MethodInfo method);

}
