package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Leiningen projects: it only detects Leiningen's root files.
 */
public class LeiningenNativeCollector extends FileBasedStubNativeCollector {
    public LeiningenNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "project.clj");
    }
}
