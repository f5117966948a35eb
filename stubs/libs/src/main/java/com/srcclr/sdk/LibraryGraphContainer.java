// Stand-in for the third-party SDK's com.srcclr.sdk.LibraryGraphContainer: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The root graphs a collection produced (JSON: {"graphs":[...]}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LibraryGraphContainer {

    /** A container with no graphs. */
    public static final LibraryGraphContainer EMPTY_GRAPH = new Builder().build();

    public static class Builder {
        private final Set<LibraryGraph> graphs = new LinkedHashSet<>();

        public Builder withGraph(LibraryGraph graph) {
            graphs.add(graph);
            return this;
        }

        /**
         * Adds the graphs to those already given.
         */
        public Builder withGraphs(Collection<LibraryGraph> graphs) {
            this.graphs.addAll(graphs);
            return this;
        }

        public LibraryGraphContainer build() {
            return new LibraryGraphContainer(graphs);
        }
    }

    private final Set<LibraryGraph> graphs;

    @JsonCreator
    private LibraryGraphContainer(@JsonProperty("graphs") Collection<LibraryGraph> graphs) {
        this.graphs = graphs == null
                ? Collections.<LibraryGraph>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(graphs));
    }

    public Set<LibraryGraph> getGraphs() {
        return graphs;
    }
}
