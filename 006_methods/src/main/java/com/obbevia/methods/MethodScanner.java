/*
 * Contract for a scanner that can stub public methods, map methods to call chains, check
 * definitions and release resources.
 */
package com.obbevia.methods;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface MethodScanner {

  MethodScanner stubPublicMethods(Collection<MethodInfo> publicMethods);

  Map<MethodInfo, Collection<CallChain>> scan() throws IOException;

  boolean vulnerableMethodsAreDefined() throws IOException;

  void cleanup();

}
