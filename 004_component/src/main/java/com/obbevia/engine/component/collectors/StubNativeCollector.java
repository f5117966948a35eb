/*
 * Base for collectors of build systems that are recognised but not scanned. It always reports the
 * system as ready, logs an unsupported-build-system notice when asked to collect, returns the
 * empty graph, and never reports method support.
 */
package com.obbevia.engine.component.collectors;

import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.File;

/**
 * Skeleton implementations of non-operational collectors.
 */
abstract class StubNativeCollector implements NativeCollector {

    private final LogStream logStream;
    private final String simpleName;

    /**
     * The display name comes from the runtime subclass: for a class named x.y.SbtNativeCollector
     * the pattern keeps "Sbt"; a name that does not end in NativeCollector is kept whole.
     */
    StubNativeCollector( final LogStream logStream ) {
        this.logStream = logStream;

        // Pull out the relevant name for logging
        this.simpleName = this.getClass().getName()
            .replaceFirst( ".*\\.(.+)NativeCollector", "$1" );
    }

    @Override
    public String getName() {
        return String.format( "%s Native Collector", this.simpleName );
    }

    @Override
    public boolean systemIsReady( final File projectDir ) {
        return true;
    }

    @Override
    public LibraryGraphContainer collect( final File projectRoot ) throws CollectionException {
        this.logStream.log(
            "com.srcclr.evidence.issue",
                Stage.EVIDENCE_COLLECTION,
                    String.format(
                        "    !! %s build system not currently supported", this.simpleName
                    )
                );
        // Returns the shared empty graph instead of throwing, so collection yields no libraries.
        return LibraryGraphContainer.EMPTY_GRAPH;
    }

    @Override
    public boolean isMethodsSupported( final File projectRoot ) {
        return false;
    }
}
