package com.obbevia.api.data.generation;

/**
 * The build systems whose helper tool version the platform hands out per graph generation.
 */
public enum BuildSystemClientType {
    MAVEN,
    PIP
}
