package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for SCons projects: it only detects SCons's root files.
 */
public class SConsNativeCollector extends FileBasedStubNativeCollector {
    public SConsNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "SConstruct", "Sconstruct", "sconstruct");
    }
}
