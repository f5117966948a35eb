/*
 * Holds the parsed contents of a Gemfile.lock and turns them into a LibraryGraph. The constructor
 * indexes specs by name, leaving out platform-specific builds. When no direct dependencies were
 * supplied, it infers them as the specs that no other spec lists as a transitive. graph() starts
 * at each direct dependency and recurses through the indexed specs' transitives to build the tree.
 */
package com.obbevia.engine.component.gem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.obbevia.api.data.evidence.Coordinates;
import com.srcclr.sdk.CoordinateType;
import com.srcclr.sdk.Coords;
import com.srcclr.sdk.LibraryGraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GemfileDotLock {

  private final String remote;
  private final ImmutableList<GemSpec> gems;
  private final ImmutableMap<String, GemSpec> gemMap;
  private final ImmutableList<String> platforms;
  private final ImmutableMap<Coordinates, Integer> dependencies;

  /**
   * A spec whose version ends in one of these suffixes, such as "1.10.0-x64-mingw32", stays in
   * gems but is left out of gemMap, so it never appears in the graph.
   */
  private static final Set<String> BLACKLISTED_TYPES = ImmutableSet.of("x64-mingw32", "x86-mingw32", "java");

  public GemfileDotLock(Builder builder) {
    remote = builder.remote;
    gems = ImmutableList.copyOf(builder.gems);
    platforms = ImmutableList.copyOf(builder.platforms);

    ImmutableMap.Builder<String, GemSpec> mapBuilder = new ImmutableMap.Builder<>();
    // Keys are gem names, and Guava's ImmutableMap.Builder rejects duplicate keys at build(), so
    // two kept specs with the same name make the constructor throw IllegalArgumentException.
    for(GemSpec gem : gems) {
      final String version = gem.getCoordinates().getVersion();
      boolean addToMap = true;
      for(String blacklist : BLACKLISTED_TYPES) {
        if(version.endsWith(blacklist)) {
          addToMap = false;
          break;
        }
      }

      if(addToMap) {
        mapBuilder.put(gem.getCoordinates().getCoordinate1(), gem);
      }
    }
    gemMap = mapBuilder.build();

    // handle lock files that don't have a DEPENDENCIES section
    if (builder.dependencies.isEmpty() && !gemMap.isEmpty()) {
      List<String> heads = new ArrayList<>(gemMap.keySet());

      for (GemSpec gem : gems) {
        final ImmutableSet<Coordinates> trans = gem.getTransitives();
        for (Coordinates tran : trans) {
          heads.remove(tran.getCoordinate1());
        }
      }

      for (String coord1 : heads) {
        GemSpec gemSpec = gemMap.get(coord1);
        builder.dependencies.put(gemSpec.getCoordinates(), gemSpec.getLineNumber());
      }
    }

    dependencies = ImmutableMap.copyOf(builder.dependencies);
  }

  public LibraryGraph graph() {
    LibraryGraph.Builder builder = new LibraryGraph.Builder();

    for (Map.Entry<Coordinates, Integer> entry : dependencies.entrySet()) {
      LibraryGraph lib = this.buildComponent(entry.getKey(), entry.getValue());
      if(lib != null) {
        builder.withDirect(lib);
      }
    }

    return builder.build();
  }

  private LibraryGraph buildComponent(Coordinates c, Integer lineNumber) {
    return buildComponent(c, lineNumber, new HashSet<String>());
  }

  /**
   * ancestors holds the names on the current path from the root, so a name already on it returns
   * null and cuts cycles such as a -> b -> a. It is removed after the children are built, so a gem
   * reached through two siblings appears under both.
   */
  private LibraryGraph buildComponent(Coordinates c, Integer lineNumber, Set<String> ancestors) {
    GemSpec spec = gemMap.get(c.getCoordinate1());
    if(spec == null) {
      return null;
    }

    final String name = c.getCoordinate1();
    if(!ancestors.add(name)) {
      return null;
    }

    // Every node in the subtree carries the direct dependency's line number rather than its own
    // spec line. Each node takes its version from the spec, not from c, so a dependency written as
    // rails (= 2.3.5) is graphed with the locked spec version.
    LibraryGraph.Builder builder =
        new LibraryGraph.Builder()
          .withLineNumber(lineNumber)
          .withFilename("Gemfile.lock")
          .withCoords(
            new Coords.Builder()
              .withCoordinateType(CoordinateType.GEM)
              .withCoordinate1(spec.getCoordinates().getCoordinate1())
              .withVersion(spec.getCoordinates().getVersion())
              .build());

    for (Coordinates child : spec.getTransitives()) {
      final LibraryGraph lib = this.buildComponent(child, lineNumber, ancestors);
      if(lib != null) {
        builder.withDirect(lib);
      }
    }

    ancestors.remove(name);
    return builder.build();
  }

  public String getRemote() {
    return remote;
  }

  public ImmutableList<GemSpec> getGems() {
    return gems;
  }

  public ImmutableList<String> getPlatforms() {
    return platforms;
  }

  public ImmutableMap<Coordinates, Integer> getDependencies() {
    return dependencies;
  }

  static class Builder {
    private String remote;
    private List<GemSpec> gems = Lists.newArrayList();
    private List<String> platforms = Lists.newArrayList();
    private Map<Coordinates, Integer> dependencies = Maps.newHashMap();

    public Builder withRemote(String remote) {
      this.remote = remote;
      return this;
    }

    public Builder withGem(GemSpec gem) {
      this.gems.add(gem);
      return this;
    }

    public Builder withPlatform(String platform) {
      this.platforms.add(platform);
      return this;
    }

    public Builder withDependencies(Coordinates coordinates, Integer lineNumber) {
      this.dependencies.put(coordinates, lineNumber);
      return this;
    }

    public GemfileDotLock build() {
      return new GemfileDotLock(this);
    }
  }

}
