package com.obbevia.util.config;

/**
 * A scan configuration that cannot be built from the values it was given.
 */
public class ConfigException extends Exception {

    public ConfigException(final String message) {
        super(message);
    }
}
