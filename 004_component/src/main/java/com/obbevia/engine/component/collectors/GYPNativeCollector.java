package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for GYP projects: it only detects GYP's root files.
 */
public class GYPNativeCollector extends GlobBasedStubNativeCollector {
    public GYPNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "*.gyp");
    }
}
