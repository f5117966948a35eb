package com.obbevia.api.data.evidence;

/**
 * Why evidence collection failed.
 */
public enum CollectionErrorType {
    /** Reading or writing files (or waiting for a build) failed. */
    IO,
    /** No usable build system, or the build tool failed. */
    PACKAGE_MANAGER,
    /** The machine lacks something the collection needs. */
    SYSTEM,
    /** Anything else. */
    UNKNOWN
}
