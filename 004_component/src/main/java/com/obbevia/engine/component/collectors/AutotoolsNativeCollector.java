package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Autotools projects: it only detects Autotools's root files.
 */
public class AutotoolsNativeCollector extends FileBasedStubNativeCollector {
    public AutotoolsNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "configure.ac", "configure.in", "Makefile.am");
    }
}
