/*
 * Gathers the outcome of a scan into an immutable value through a builder: graphs, evidence, file
 * and line totals and a methods-supported flag. Callers set values on CollectionResult.Builder and
 * call build, which copies the collected evidence into an immutable set.
 */
package com.obbevia.engine.component;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.util.io.EvidenceUtils;
import com.srcclr.sdk.LibraryGraphContainer;

import java.util.Set;

public class CollectionResult {
  private final LibraryGraphContainer graphs;
  private final ImmutableSet<Evidence> evidence;
  private final int filesScanned;
  private final boolean methodsSupported;
  private final Long lineCount;

  /**
   * Counters add up across repeated calls, while the graphs and the methods flag keep only the
   * last value set.
   */
  public static class Builder {
    private Set<Evidence> evidence = Sets.newHashSet();
    private LibraryGraphContainer graphs = null;
    private int filesScanned = 0;
    private boolean methodsSupported = false;
    private Long lineCount;

    @Deprecated
    public Builder withEvidence(Evidence e) {
      evidence.add(e);
      return this;
    }

    public Builder withGraphs(LibraryGraphContainer graphs) {
      this.graphs = graphs;
      // Evidence is derived from the given graphs and replaces the whole set, so anything added
      // with withEvidence before this call is dropped.
      evidence = ImmutableSet.copyOf(EvidenceUtils.evidenceFromLibraryGraphs(graphs.getGraphs()));
      return this;
    }

    public Builder withFilesScanned(int filesScanned) {
      this.filesScanned += filesScanned;
      return this;
    }

    public Builder withLineCount(long lineCount) {
      // Stays null until the first call, so a result with no count can be told apart from zero;
      // calls with 10 and then 5 give 15.
      this.lineCount = (this.lineCount == null) ? lineCount : this.lineCount + lineCount;
      return this;
    }

    public Builder withMethodsSupported(boolean methodsSupported) {
      this.methodsSupported = methodsSupported;
      return this;
    }

    public CollectionResult build() {
      return new CollectionResult(this);
    }
  }

  private CollectionResult(Builder builder) {
    graphs = builder.graphs;
    evidence = ImmutableSet.copyOf(builder.evidence);
    filesScanned = builder.filesScanned;
    methodsSupported = builder.methodsSupported;
    lineCount = builder.lineCount;
  }

  public ImmutableSet<Evidence> getEvidence() {
    return evidence;
  }

  public int getFilesScanned() {
    return filesScanned;
  }

  public boolean isMethodsSupported() {
    return methodsSupported;
  }

  public Long getLineCount() {
    return lineCount;
  }

  public LibraryGraphContainer getGraphs() {
    return graphs;
  }
}
