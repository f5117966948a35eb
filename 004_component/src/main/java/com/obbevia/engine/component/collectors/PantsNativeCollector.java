package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Pants projects: it only detects Pants's root files.
 */
public class PantsNativeCollector extends FileBasedStubNativeCollector {
    public PantsNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "pants", "pants.ini", "pants.toml");
    }
}
