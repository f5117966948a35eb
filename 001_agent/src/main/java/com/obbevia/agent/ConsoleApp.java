/*
 * Contract for an entry point that takes the raw command-line arguments.
 */
package com.obbevia.agent;

public interface ConsoleApp {
  
  void apply(final String[] args);
}
