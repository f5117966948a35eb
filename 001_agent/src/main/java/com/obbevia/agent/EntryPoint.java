/*
 * Single operation that runs the agent from its command-line arguments.
 */
package com.obbevia.agent;

public interface EntryPoint {
  void apply(String[] args);
}
