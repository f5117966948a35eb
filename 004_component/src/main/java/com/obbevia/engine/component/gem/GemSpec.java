/*
 * An immutable gem entry made through its chained Builder; build() copies the scalar fields and
 * freezes the transitive set. Nothing is checked, so coordinates and line number stay null when
 * never set.
 */
package com.obbevia.engine.component.gem;

import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.evidence.Coordinates;

/**
 * One gem of a Gemfile.lock "specs" section: its coordinates, the line it is on and the gems it
 * depends on.
 */
public final class GemSpec {
  private final Coordinates coordinates;
  private final Integer lineNumber;
  private final ImmutableSet<Coordinates> transitives;

  public static class Builder {
    private Coordinates coordinates;
    private Integer lineNumber;
    /**
     * ImmutableSet.Builder drops duplicate coordinates and keeps first-insertion order.
     */
    private final ImmutableSet.Builder<Coordinates> transitives = ImmutableSet.builder();

    public Builder withCoordinates(Coordinates coordinates) {
      this.coordinates = coordinates;
      return this;
    }

    public Builder withLineNumber(Integer lineNumber) {
      this.lineNumber = lineNumber;
      return this;
    }

    public Builder withTransitive(Coordinates transitive) {
      this.transitives.add(transitive);
      return this;
    }

    public GemSpec build() {
      return new GemSpec(this);
    }
  }

  private GemSpec(Builder builder) {
    coordinates = builder.coordinates;
    lineNumber = builder.lineNumber;
    // The builder can still take more transitives after build(); a later build() yields a new
    // GemSpec holding the earlier ones too, and this one is unaffected.
    transitives = builder.transitives.build();
  }

  public Coordinates getCoordinates() {
    return coordinates;
  }

  public Integer getLineNumber() {
    return lineNumber;
  }

  public ImmutableSet<Coordinates> getTransitives() {
    return transitives;
  }
}
