package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Boost.Build projects: it only detects Boost.Build's root files.
 */
public class BoostBuildNativeCollector extends FileBasedStubNativeCollector {
    public BoostBuildNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "Jamroot", "Jamroot.jam", "jamroot.jam", "project-root.jam");
    }
}
