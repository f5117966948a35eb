/*
 * Treats a method as an entry point only when its name is "main" and its descriptor equals
 * MAIN_METHOD_DESC exactly.
 */
package com.obbevia.methods;

public class MainMethodEntryPointResolver implements EntryPointResolver {

  private static final String MAIN_METHOD_NAME = "main";
  private static final String MAIN_METHOD_DESC = "([Ljava/lang/String;)";

  @Override
  public boolean isEntryPoint(MethodInfo method) {
    return isMainMethod(method);
  }

  private boolean isMainMethod(MethodInfo method) {
    return method.getMethodName().equals(MAIN_METHOD_NAME) &&
        method.getDesc().equals(MAIN_METHOD_DESC);
  }

}
