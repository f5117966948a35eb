package com.obbevia.engine.component.collectors;

import com.obbevia.engine.common.logging.LogStream;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Stub implementation of {@link NativeCollector} interface.
 */
abstract class GlobBasedStubNativeCollector extends StubNativeCollector {
    /**
     * Only '*' and '?' are translated, to ".*" and "."; all other characters are used as regex
     * syntax unchanged. For example, "*.csproj" becomes ".*.csproj".
     */
    private class GlobbingFilenameFilter implements FilenameFilter {
        private final Pattern glob;

        /**
         * @param glob Glob (with '*' and '?' special character support)
         */
        private GlobbingFilenameFilter(String glob) {
            // Convert a glob into a RegExp
            this.glob = Pattern.compile(glob.replace("*", ".*").replace('?', '.'));
        }

        /**
         * @param dir Path to the containing directory
         * @param name Instance name
         * @return True iff name matches the glob
         */
        @Override
        public boolean accept(File dir, String name) {
            // matches() requires the whole file name to match, not just a part of it.
            return glob.matcher(name).matches();
        }
    }

    private final String[] triggerGlobs;

    GlobBasedStubNativeCollector(LogStream logStream,
                                 @Nonnull String... triggerGlobs) {
        super(logStream);

        this.triggerGlobs = triggerGlobs;
    }

    /**
     * The actual file checking logic goes here.
     * 
     * @param projectPath Path to the project root to be tested.
     * 
     * @return True iff the given project folder contains a file which has
     *     a name matching one of {@link #triggerGlobs}
     */
    @Override
    public boolean supports(File projectPath) {
        // Check that projectPath exists and is a directory

        if (projectPath == null) {
            return false;
        }

        // A null path or a non-directory is never supported.
        if (!projectPath.isDirectory()) {
            return false;
        }

        // Check if any of the filenames match

        for (final String glob : triggerGlobs) {
            // list returns null on an I/O error; that glob is skipped and the next one is tried.
            final String[] matches = projectPath.list(new GlobbingFilenameFilter(glob));

            // Unexpected, but possible
            if (null == matches) {
                continue;
            }

            for (final String fn : matches) {
                // Each matched name is checked again through a case-insensitive listing before the
                // project is accepted.
                if (CollectorUtils.fileExistsWithinFolder(projectPath, fn)) {
                    return true;
                }
            }
        }

        return false;
    }
}
