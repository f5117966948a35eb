package com.obbevia.methods;

import java.io.IOException;
import java.util.Set;

/**
 * Builds a {@link CallGraph}.
 */
public interface CallGraphBuilder {

  /**
   * Build the {@link CallGraph}.
   */
  void build() throws IOException;

  Set<MethodInfo> getMethodsDefined();
  
  CallGraph getCallGraph();
}
