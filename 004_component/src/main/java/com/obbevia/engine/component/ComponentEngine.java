package com.obbevia.engine.component;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Implementations keep per-scan state, so call collect from one thread.
 */
@NotThreadSafe
public interface ComponentEngine {
  /** Returns the name of the engine */
  String getName();

  /**
   * Performs a scan on the local project directory.
   *
   * @return A structured CollectionResult instance.
   * */
  CollectionResult collect() throws CollectionException;
}
