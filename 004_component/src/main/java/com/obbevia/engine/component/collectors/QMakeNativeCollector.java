package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for QMake projects: it only detects QMake's root files.
 */
public class QMakeNativeCollector extends GlobBasedStubNativeCollector {
    public QMakeNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "*.pro");
    }
}
