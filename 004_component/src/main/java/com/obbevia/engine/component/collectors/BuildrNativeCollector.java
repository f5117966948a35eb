package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Buildr projects: it only detects Buildr's root files.
 */
public class BuildrNativeCollector extends FileBasedStubNativeCollector {
    public BuildrNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "buildfile", "Buildfile");
    }
}
