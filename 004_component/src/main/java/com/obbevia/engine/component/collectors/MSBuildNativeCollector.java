/*
 * Treats a project as MSBuild when files match any of four glob patterns, which it passes to its
 * parent collector; the attributes map is unused.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * Scans for MSBuild project files.
 */
public class MSBuildNativeCollector extends GlobBasedStubNativeCollector {
    public MSBuildNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "*.proj", "*.csproj", "*.vbproj", "*.vcxproj");
    }
}
