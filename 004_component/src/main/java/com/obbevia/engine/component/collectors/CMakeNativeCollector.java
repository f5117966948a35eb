package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for CMake projects: it only detects CMake's root files.
 */
public class CMakeNativeCollector extends FileBasedStubNativeCollector {
    public CMakeNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "CMakeLists.txt");
    }
}
