package com.obbevia.api.data.evidence;

import java.util.Locale;

/**
 * The package ecosystem of a library coordinate. The constant names are those of the SDK's
 * coordinate type, so the two convert by name.
 */
public enum CoordinateType {
    MAVEN(""),
    NPM(""),
    GEM("ruby"),
    BOWER(""),
    PYPI("");

    private final String defaultPlatformName;

    CoordinateType(String defaultPlatformName) {
        this.defaultPlatformName = defaultPlatformName;
    }

    /**
     * @return the platform a library of this type has when none is given (empty when the type has
     *         no platforms)
     */
    public String getDefaultPlatformName() {
        return defaultPlatformName;
    }

    /**
     * Case-insensitive lookup by name.
     *
     * @throws IllegalArgumentException when the name names no type
     */
    public static CoordinateType toCoordType(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
