package com.obbevia.api.data.evidence;

/**
 * A build system. Only the parameter type of a deprecated no-op builder option.
 */
public enum BuildType {
}
