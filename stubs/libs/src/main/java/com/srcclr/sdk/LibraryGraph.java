// Stand-in for the third-party SDK's com.srcclr.sdk.LibraryGraph: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable node of a dependency graph: the library's coordinates (null for a bare file such as a
 * jar), where it was declared or found, its checksums and its direct dependencies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LibraryGraph {

    public static class Builder {
        private Coords coords;
        private final Set<LibraryGraph> directs = new LinkedHashSet<>();
        private String filename;
        private Integer lineNumber;
        private String bytecodeHash;
        private String sha1;
        private String sha2;

        public Builder withCoords(Coords coords) {
            this.coords = coords;
            return this;
        }

        public Builder withDirect(LibraryGraph direct) {
            directs.add(direct);
            return this;
        }

        public Builder withDirects(Collection<LibraryGraph> directs) {
            this.directs.addAll(directs);
            return this;
        }

        public Builder withFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder withLineNumber(Integer lineNumber) {
            this.lineNumber = lineNumber;
            return this;
        }

        public Builder withBytecodeHash(String bytecodeHash) {
            this.bytecodeHash = bytecodeHash;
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

        public LibraryGraph build() {
            return new LibraryGraph(coords, directs, filename, lineNumber, sha1, sha2, bytecodeHash);
        }
    }

    private final Coords coords;
    private final Set<LibraryGraph> directs;
    private final String filename;
    private final Integer lineNumber;
    private final String sha1;
    private final String sha2;
    private final String bytecodeHash;
    /** Computed once: graphs share subgraphs, so recomputing would repeat work per path. */
    private final int hash;

    @JsonCreator
    private LibraryGraph(@JsonProperty("coords") Coords coords,
                         @JsonProperty("directs") Collection<LibraryGraph> directs,
                         @JsonProperty("filename") String filename,
                         @JsonProperty("lineNumber") Integer lineNumber,
                         @JsonProperty("sha1") String sha1,
                         @JsonProperty("sha2") String sha2,
                         @JsonProperty("bytecodeHash") String bytecodeHash) {
        this.coords = coords;
        this.directs = directs == null
                ? Collections.<LibraryGraph>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(directs));
        this.filename = filename;
        this.lineNumber = lineNumber;
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.bytecodeHash = bytecodeHash;
        this.hash = Objects.hash(coords, this.directs, filename, lineNumber, sha1, sha2, bytecodeHash);
    }

    public Coords getCoords() {
        return coords;
    }

    public Set<LibraryGraph> getDirects() {
        return directs;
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
        if (!(o instanceof LibraryGraph)) {
            return false;
        }
        LibraryGraph other = (LibraryGraph) o;
        return hash == other.hash
                && Objects.equals(coords, other.coords)
                && Objects.equals(filename, other.filename)
                && Objects.equals(lineNumber, other.lineNumber)
                && Objects.equals(sha1, other.sha1)
                && Objects.equals(sha2, other.sha2)
                && Objects.equals(bytecodeHash, other.bytecodeHash)
                && directs.equals(other.directs);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
