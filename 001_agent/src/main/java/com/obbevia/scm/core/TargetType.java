package com.obbevia.scm.core;

/**
 * Whose repositories a target names: a user's own, or a collection's (organization or project).
 */
public enum TargetType {
    INDIVIDUAL,
    COLLECTION
}
