/*
 * Holds one immutable piece of evidence: optional coordinates, the file and line it came from, and
 * three hash strings, each of them nullable. Like Coordinates, it is made only through its Builder
 * or by Jackson via the private creator. Its getters write the same property names the creator
 * reads, so it round-trips through JSON. Equality and hashing cover all six values, including the
 * nested coordinates.
 */
package com.obbevia.api.data.evidence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * One piece of evidence of a library in use, sent to the platform for matching: its coordinates
 * (null for a bare file such as a jar), where it was declared or found, and its checksums.
 */
@Immutable
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Evidence {

    /**
     * Unset fields stay null; build() can be called more than once, and each call makes a new
     * Evidence from the current values.
     */
    public static class Builder {
        private Coordinates coordinates;
        private String filename;
        private Integer lineNumber;
        private String sha1;
        private String sha2;
        private String bytecodeHash;

        public Builder withCoordinates(Coordinates coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public Builder withFilename(String filename) {
            this.filename = filename;
            return this;
        }

        /**
         * Boxed, so evidence with no line stays null instead of reading as 0.
         */
        public Builder withLineNumber(Integer lineNumber) {
            this.lineNumber = lineNumber;
            return this;
        }

        public Builder withSha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public Builder withSha2(String sha2) {
            this.sha2 = sha2;
            return this;
        }

        public Builder withBytecodeHash(String bytecodeHash) {
            this.bytecodeHash = bytecodeHash;
            return this;
        }

        public Evidence build() {
            return new Evidence(coordinates, filename, lineNumber, sha1, sha2, bytecodeHash);
        }
    }

    private final Coordinates coordinates;
    private final String filename;
    private final Integer lineNumber;
    private final String sha1;
    private final String sha2;
    private final String bytecodeHash;

    /**
     * Absent JSON properties become null; a nested coordinates object is read through the
     * Coordinates creator.
     */
    @JsonCreator
    private Evidence(@JsonProperty("coordinates") Coordinates coordinates,
                     @JsonProperty("filename") String filename,
                     @JsonProperty("lineNumber") Integer lineNumber,
                     @JsonProperty("sha1") String sha1,
                     @JsonProperty("sha2") String sha2,
                     @JsonProperty("bytecodeHash") String bytecodeHash) {
        this.coordinates = coordinates;
        this.filename = filename;
        this.lineNumber = lineNumber;
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.bytecodeHash = bytecodeHash;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public String getFilename() {
        return filename;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSha2() {
        return sha2;
    }

    public String getBytecodeHash() {
        return bytecodeHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Evidence)) {
            return false;
        }
        Evidence other = (Evidence) o;
        // coordinates are compared with Coordinates.equals, and lineNumber with Objects.equals
        // rather than ==, so two boxed Integers holding 1000 still match.
        return Objects.equals(coordinates, other.coordinates)
                && Objects.equals(filename, other.filename)
                && Objects.equals(lineNumber, other.lineNumber)
                && Objects.equals(sha1, other.sha1)
                && Objects.equals(sha2, other.sha2)
                && Objects.equals(bytecodeHash, other.bytecodeHash);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, and the nested Coordinates hash takes part in it.
        return Objects.hash(coordinates, filename, lineNumber, sha1, sha2, bytecodeHash);
    }

    @Override
    public String toString() {
        // Null fields are omitted and coordinates prints through its own toString, for example
        // Evidence{coordinates=Coordinates{type=MAVEN}, filename=pom.xml, lineNumber=12}.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("coordinates", coordinates)
                .add("filename", filename)
                .add("lineNumber", lineNumber)
                .add("sha1", sha1)
                .add("sha2", sha2)
                .add("bytecodeHash", bytecodeHash)
                .toString();
    }
}
