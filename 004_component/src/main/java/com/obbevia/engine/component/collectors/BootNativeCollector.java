package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Boot projects: it only detects Boot's root files.
 */
public class BootNativeCollector extends FileBasedStubNativeCollector {
    public BootNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "build.boot");
    }
}
