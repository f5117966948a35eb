package com.obbevia.engine.component.collectors;

import com.obbevia.engine.common.logging.LogStream;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Stub implementation of {@link NativeCollector} interface.
 */
abstract class FileBasedStubNativeCollector extends StubNativeCollector {
    /**
     * Exact names, tested with File.exists, so whether case matters depends on the file system.
     * This differs from the case-insensitive fileExistsWithinFolder.
     */
    private final String[] triggerFilenames;

    FileBasedStubNativeCollector(LogStream logStream,
                                 @Nonnull String... triggerFilenames) {
        super(logStream);

        this.triggerFilenames = triggerFilenames;
    }

    /**
     * The actual file checking logic goes here.
     * 
     * @param projectPath Path to the project root to be tested.
     * 
     * @return True iff the given project folder contains a file with a
     *     name matching one of {@link #triggerFilenames}
     */
    @Override
    public boolean supports(File projectPath) {
        // Check that projectPath exists and is a directory

        if (projectPath == null) {
            return false;
        }

        if (!projectPath.exists()) {
            return false;
        }

        if (!projectPath.isDirectory()) {
            return false;
        }

        // Check if any of the filenames match

        for (final String filename : triggerFilenames) {
            final File f = new File(projectPath, filename);

            // A directory with a trigger name does not count.
            if (f.exists() && f.isFile()) {
                return true;
            }
        }

        return false;
    }
}
