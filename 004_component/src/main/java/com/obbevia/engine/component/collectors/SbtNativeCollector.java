package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for SBT projects. This collector just checks that an SBT-shaped file is present.
 */
public class SbtNativeCollector extends FileBasedStubNativeCollector {

    public SbtNativeCollector( LogStream logStream, ImmutableMap<String,Object> attributes ) {
        super( logStream, "build.sbt" );
    }
}
