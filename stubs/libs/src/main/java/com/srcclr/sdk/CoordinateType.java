// Stand-in for the third-party SDK's com.srcclr.sdk.CoordinateType: only the members this project calls.
package com.srcclr.sdk;

import java.util.Locale;

/**
 * The package ecosystems a library coordinate can belong to.
 */
public enum CoordinateType {
    MAVEN(2),
    NPM(1),
    GEM(1),
    BOWER(1),
    PYPI(1);

    private final int coordinateCount;

    CoordinateType(int coordinateCount) {
        this.coordinateCount = coordinateCount;
    }

    /**
     * @return how many name coordinates the type uses (group and artifact for MAVEN, a name otherwise)
     */
    public int getCoordinateCount() {
        return coordinateCount;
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
