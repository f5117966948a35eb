package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Buck projects: it only detects Buck's root files.
 */
public class BuckNativeCollector extends FileBasedStubNativeCollector {
    public BuckNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, ".buckconfig", "BUCK");
    }
}
