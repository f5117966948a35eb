/*
 * Builds a dependency graph for Ruby Gem projects by parsing Gemfile.lock. A project qualifies
 * when a Gemfile or a Gemfile.lock is in its root. collect runs bundle install to create or
 * refresh the lock file when the lock file is unreadable or when the FORCE_BUNDLE_INSTALL
 * attribute is Boolean.TRUE. It then passes the lock file contents to GemfileDotLockParser and
 * wraps the resulting graph in a container. The bundle executable is looked up on the PATH in
 * systemIsReady when no lock file exists, and again before each install.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.Utils;
import com.obbevia.engine.component.gem.GemfileDotLock;
import com.obbevia.engine.component.gem.GemfileDotLockParser;
import com.obbevia.util.io.SrcclrIo;
import com.srcclr.sdk.LibraryGraph;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GemNativeCollector implements NativeCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(GemNativeCollector.class);

    private static final String GEMFILE_LOCK = "Gemfile.lock";
    private static final String GEMFILE = "Gemfile";
    private final LogStream logStream;
    private final ImmutableMap<String, Object> attributes;

    public GemNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        this.logStream = logStream;
        this.attributes = attributes;
    }

    @Override
    public String getName() {
        return "Gem Native Collector";
    }

    @Override
    public boolean supports(File projectPath) {
        // The name match ignores case, so a file named gemfile also qualifies, and either file
        // alone is enough.
        return CollectorUtils.fileExistsWithinFolder(projectPath, GEMFILE) || CollectorUtils.fileExistsWithinFolder(projectPath, GEMFILE_LOCK);
    }

    @Override
    public boolean systemIsReady(File dir) {
        // is the Gemfile.lock present? then we're good
        if (CollectorUtils.fileExistsWithinFolder(dir, GEMFILE_LOCK)) {
            return true;
        }

        // Without a lock file, collect has to run bundle install, so readiness then depends on
        // finding an executable bundle. A lookup failure is logged as fatal and reported as false
        // rather than thrown.
        try {
            // Can we find a usable Bundler executable?
            resolveBundleExeOrThrow();
        }
        catch (CollectionException e) {
            final String flavorText = String.format("%n%s", e.getMessage());
            logStream.logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, flavorText, "");
            return false;
        }

        return true;
    }

    /**
     * Collects dependencies for a Gem project
     */
    @Override
    @Nonnull
    public LibraryGraphContainer collect(File projectRoot) throws CollectionException {
        final File lockFile = new File(projectRoot, GEMFILE_LOCK);
        // Only an actual Boolean.TRUE value forces the install; the string "true", a missing key
        // or any other value leaves it off.
        final boolean forceBundleInstall = Objects.equals(Boolean.TRUE, attributes.get("FORCE_BUNDLE_INSTALL"));

        try {
            // Example: with a readable lock file and the flag off, the file is parsed directly;
            // with no lock file, the install must succeed or collect fails.
            if (!lockFile.canRead() || forceBundleInstall) {
                try {
                    createLockFile(projectRoot);
                } catch (CollectionException ex) {
                    // An install failure is tolerated only when a readable lock file already
                    // exists, which can happen only in the forced case; that existing file is then
                    // parsed instead.
                    if (!lockFile.canRead()) throw ex;

                    LOGGER.warn("***** Could not run 'bundle install', attempting to scan using the existing Gemfile.lock *****");
                }
            }

            return new LibraryGraphContainer.Builder().withGraph(gemfileDotLockToGraph(lockFile)).build();
        } catch (CollectionException ex) {
            // CollectionException passes through unchanged so its type and output survive; any
            // other exception is wrapped as UNKNOWN with its cause attached.
            throw ex;
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.UNKNOWN, ex.getMessage()).initCause(ex);
        }
    }

    @Override
    public boolean isMethodsSupported(File projectRoot) {
        return false;
    }

    /**
     * Parses the {@code Gemfile.lock}, converts it to a
     * {@link LibraryGraph}.
     *
     * @param lockFile the {@code Gemfile.lock} to parse
     *
     * @return the resultant {@link LibraryGraph}
     *
     * @throws CollectionException on error
     */
    private LibraryGraph gemfileDotLockToGraph(File lockFile) throws CollectionException {
        // Declared outside the try so the catch can attach any contents already read to the
        // exception; it stays null when opening or reading the file fails.
        String lockFileContents = null;

        try (InputStream fin = new FileInputStream(lockFile)) {
            lockFileContents = IOUtils.toString(fin);

            LOGGER.info("Found {}, using it for evidence collection", lockFile.getName());
            // parse() must run before getLockFile(). Any failure while reading, parsing or
            // building the graph becomes a PACKAGE_MANAGER error.
            GemfileDotLockParser parser = new GemfileDotLockParser(lockFileContents);
            parser.parse();
            GemfileDotLock dotLock = parser.getLockFile();

            return dotLock.graph();
        }
        catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
                    "An error occurred while parsing Gemfile.lock: " + ex.getMessage(), lockFileContents)
                    .initCause(ex);
        }
    }

    /**
     * Runs the {@code bundle} tool to generate the {@code Gemfile.lock}
     *
     * @param projectRoot containing root folder
     *
     * @throws CollectionException if scan could not be run
     */
    private void createLockFile(final File projectRoot)
            throws CollectionException {
        File bundleFile = resolveBundleExeOrThrow();
        // Gems are installed into vendor/bundle under the project root, and the command uses the
        // absolute path of the resolved executable rather than the bare name.
        List<String> commands = Lists.newArrayList(bundleFile.getAbsolutePath(), "install", "--path", "vendor/bundle");

        Utils.logExecutable("Bundle Install", commands, LOGGER, logStream);

        final ProcessBuilder pb = new ProcessBuilder();
        pb.directory(projectRoot);
        pb.command(commands);
        // Merging stderr into stdout lets one readAndLog call drain all output, so error text also
        // ends up in the captured output.
        pb.redirectErrorStream(true);

        String output;
        int retValue;

        try {
            Process process = pb.start();
            // Closing stdin up front means the child sees end of input if it asks for any.
            IOUtils.closeQuietly(process.getOutputStream());

            // readAndLog reads to end of stream before waitFor, so the output is fully collected
            // before the exit code is checked.
            output = CollectorUtils.readAndLog(process.getInputStream(), logStream,
                 LOGGER, "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);

            retValue = process.waitFor();
        } catch (InterruptedException ex) {
            throw new CollectionException(CollectionErrorType.IO,
                    "The scan was interrupted while waiting for process completion.").initCause(ex);
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.IO,
                "An I/O error happened while running Bundler", ex.getMessage());
        }

        // A nonzero exit code fails with the captured output attached; collect may still fall back
        // to an existing lock file.
        if (retValue != 0) {
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Bundle install failed", output);
        }
    }

    private File resolveBundleExeOrThrow()
            throws CollectionException {
        final String exeName = "bundle";
        final String cannotFindExe = String.format("Cannot find the \"%s\" executable on the PATH%n", exeName);
        final String flavorText = String.format("Please run:%n  srcclr test --gem%nto confirm that srcclr can build and scan Gem projects");
        final String cannotFindError = String.format("%s%n%s%n", cannotFindExe, flavorText);

        final String bundlePath = SrcclrIo.resolveExecutable("bundle");

        // A null or empty result means bundle was not found on the PATH.
        if (Strings.isNullOrEmpty(bundlePath)) throw new CollectionException(CollectionErrorType.SYSTEM, cannotFindError);

        final File bundleFile = new File(bundlePath);

        // Existence is not checked separately. canExecute returns false for a missing file, so
        // that case is reported as not executable.
        if (!bundleFile.canExecute()) {
            final String fullPathname = bundleFile.getAbsolutePath();
            final String cannotExecFileMsg = String.format("Cannot use \"%s\" because it is not executable%n", fullPathname);
            throw new CollectionException(CollectionErrorType.SYSTEM, String.format("%s%n%s%n", cannotExecFileMsg, flavorText));
        }

        return bundleFile;
    }
}
