package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.engine.common.logging.LogStream;

/**
 * A stub collector for Rake projects: it only detects Rake's root files.
 */
public class RakeNativeCollector extends FileBasedStubNativeCollector {
    public RakeNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "Rakefile", "rakefile", "Rakefile.rb", "rakefile.rb");
    }
}
