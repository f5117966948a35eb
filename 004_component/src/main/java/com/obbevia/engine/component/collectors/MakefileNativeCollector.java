package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * Given a file named "Makefile," "GNUmakefile," or "makefile" this is a project
 * that is plausibly resolved using GNU Make.
 */
public class MakefileNativeCollector extends FileBasedStubNativeCollector {

    public MakefileNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        // The attributes are unused. Detection rests only on these three file names, with their
        // case as given.
        super(logStream, "Makefile", "GNUmakefile", "makefile");
    }
}
