package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for NAnt projects: it only detects NAnt's root files.
 */
public class NAntNativeCollector extends GlobBasedStubNativeCollector {
    public NAntNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "*.build");
    }
}
