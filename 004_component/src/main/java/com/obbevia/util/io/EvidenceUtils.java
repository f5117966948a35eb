package com.obbevia.util.io;

import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.srcclr.sdk.Coords;
import com.srcclr.sdk.LibraryGraph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns collected library graphs into the evidence sent for matching.
 */
public final class EvidenceUtils {

  /**
   * Walks every graph and its directs, at any depth. Each node with coordinates or a checksum
   * becomes one evidence; nodes with neither (such as the root of a manifest's graph) only hold
   * their directs.
   */
  public static ImmutableSet<Evidence> evidenceFromLibraryGraphs(Set<LibraryGraph> graphs) {
    final ImmutableSet.Builder<Evidence> evidence = ImmutableSet.builder();
    final Set<LibraryGraph> seen = new HashSet<>();
    final Deque<LibraryGraph> todo = new ArrayDeque<>(graphs);
    while (!todo.isEmpty()) {
      final LibraryGraph graph = todo.pop();
      if (!seen.add(graph)) {
        continue;
      }
      todo.addAll(graph.getDirects());
      if (graph.getCoords() != null || graph.getSha1() != null || graph.getSha2() != null
          || graph.getBytecodeHash() != null) {
        evidence.add(new Evidence.Builder()
            .withCoordinates(toCoordinates(graph.getCoords()))
            .withFilename(graph.getFilename())
            .withLineNumber(graph.getLineNumber())
            .withSha1(graph.getSha1())
            .withSha2(graph.getSha2())
            .withBytecodeHash(graph.getBytecodeHash())
            .build());
      }
    }
    return evidence.build();
  }

  private static Coordinates toCoordinates(Coords coords) {
    if (coords == null) {
      return null;
    }
    return new Coordinates.Builder()
        .withCoordinateType(coords.getCoordinateType() == null
            ? null : CoordinateType.valueOf(coords.getCoordinateType().name()))
        .withCoordinate1(coords.getCoordinate1())
        .withCoordinate2(coords.getCoordinate2())
        .withVersion(coords.getVersion())
        .withScope(coords.getScope())
        .withPlatform(coords.getPlatform())
        .build();
  }

  private EvidenceUtils() {
  }
}
