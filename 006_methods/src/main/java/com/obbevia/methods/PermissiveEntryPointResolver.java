/*
 * Accepts every method as an entry point.
 */
package com.obbevia.methods;

public class PermissiveEntryPointResolver implements EntryPointResolver {

  @Override
  public boolean isEntryPoint(MethodInfo method) {
    return true;
  }

}
