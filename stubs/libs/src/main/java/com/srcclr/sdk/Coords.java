// Stand-in for the third-party SDK's com.srcclr.sdk.Coords: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Immutable coordinates of one library version. Every field may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Coords {

    public static class Builder {
        private CoordinateType coordinateType;
        private String coordinate1;
        private String coordinate2;
        private String version;
        private String scope;
        private String platform;

        public Builder withCoordinateType(CoordinateType coordinateType) {
            this.coordinateType = coordinateType;
            return this;
        }

        public Builder withCoordinate1(String coordinate1) {
            this.coordinate1 = coordinate1;
            return this;
        }

        public Builder withCoordinate2(String coordinate2) {
            this.coordinate2 = coordinate2;
            return this;
        }

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Coords build() {
            return new Coords(coordinateType, coordinate1, coordinate2, version, scope, platform);
        }
    }

    private final CoordinateType coordinateType;
    private final String coordinate1;
    private final String coordinate2;
    private final String version;
    private final String scope;
    private final String platform;

    @JsonCreator
    private Coords(@JsonProperty("coordinateType") CoordinateType coordinateType,
                   @JsonProperty("coordinate1") String coordinate1,
                   @JsonProperty("coordinate2") String coordinate2,
                   @JsonProperty("version") String version,
                   @JsonProperty("scope") String scope,
                   @JsonProperty("platform") String platform) {
        this.coordinateType = coordinateType;
        this.coordinate1 = coordinate1;
        this.coordinate2 = coordinate2;
        this.version = version;
        this.scope = scope;
        this.platform = platform;
    }

    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    public String getCoordinate1() {
        return coordinate1;
    }

    public String getCoordinate2() {
        return coordinate2;
    }

    public String getVersion() {
        return version;
    }

    public String getScope() {
        return scope;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coords)) {
            return false;
        }
        Coords other = (Coords) o;
        return coordinateType == other.coordinateType
                && Objects.equals(coordinate1, other.coordinate1)
                && Objects.equals(coordinate2, other.coordinate2)
                && Objects.equals(version, other.version)
                && Objects.equals(scope, other.scope)
                && Objects.equals(platform, other.platform);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinateType, coordinate1, coordinate2, version, scope, platform);
    }
}
