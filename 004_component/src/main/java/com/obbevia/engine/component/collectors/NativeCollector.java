package com.obbevia.engine.component.collectors;

import com.obbevia.engine.component.CollectionException;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Each collector handles one build system: supports checks the project layout, systemIsReady
 * checks local tooling, and collect builds the library graph.
 */
public interface NativeCollector {
    
    public String getName();
    
    /**
     * Determine whether the calling collector supports this root level project directory.
     * @param projectPath path to the root of the project
     * @return true if path is supported, otherwise false
     */
    public boolean supports(File projectPath);
    
    /**
     * Returns false when the tools this project needs are missing. The collectors here also log a
     * fatal configuration issue in that case.
     */
    public boolean systemIsReady(File projectRoot);
    
    /**
     * @return <tt>true</tt> if these projects should be analyzed for method-level dependencies.
     */
    public boolean isMethodsSupported(File projectPath);
    
    /**
     * Collect data from the given <tt>projectPath</tt>.
     * @param projectPath path to the root of the project
     */
    @Nonnull
    public LibraryGraphContainer collect(File projectPath) throws CollectionException;
    
}
