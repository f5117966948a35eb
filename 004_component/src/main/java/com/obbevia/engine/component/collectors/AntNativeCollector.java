/*
 * Marks a project as Ant-based when a build.xml file sits directly in its root, and ignores the
 * attributes map.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

public class AntNativeCollector extends FileBasedStubNativeCollector {
    public AntNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "build.xml");
    }
}
