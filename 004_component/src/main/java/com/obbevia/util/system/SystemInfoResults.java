package com.obbevia.util.system;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * What {@link SystemInfo#perform()} found of each {@link SystemItem}: its path and version, both
 * null when the tool is missing. {@link #toString()} gives a table for people to read.
 */
public final class SystemInfoResults {
  private final ImmutableMap<SystemItem, String> paths;
  private final ImmutableMap<SystemItem, String> versions;

  SystemInfoResults(Map<SystemItem, String> paths, Map<SystemItem, String> versions) {
    this.paths = ImmutableMap.copyOf(paths);
    this.versions = ImmutableMap.copyOf(versions);
  }

  @Nullable
  public String getPath(SystemItem item) {
    return paths.get(item);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("System Information");
    for (SystemItem item : SystemItem.values()) {
      sb.append(String.format("%n  %s", Strings.padEnd(item.getDisplayName() + ":", 10, ' ')));
      final String path = paths.get(item);
      if (path == null) {
        sb.append("not found");
      } else {
        sb.append(String.format("%s (%s)", Strings.nullToEmpty(versions.get(item)), path));
      }
    }
    return sb.toString();
  }
}
