package com.obbevia.agent.config;

/**
 * A configuration file or value that cannot be found, read, parsed or used. The entry point logs
 * its message and exits with 1.
 */
public class ConfigException extends RuntimeException {

  public ConfigException(final String message) {
    super(message);
  }

  public ConfigException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
