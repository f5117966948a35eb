/*
 * Builds an npm dependency graph for a project directory. collect first reads npm-shrinkwrap.json
 * as text; when that yields null it runs npm install --save and then npm ls --json, taking the
 * list's stdout instead. Either text goes to NPMTreeParser together with the name of the file it
 * came from, and the resulting graph is wrapped in a LibraryGraphContainer. systemIsReady accepts
 * a shrinkwrap file without npm because that path never launches npm.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.Utils;
import com.obbevia.engine.component.natives.parsing.NPMTreeParser;
import com.srcclr.sdk.LibraryGraph;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NPMNativeCollector implements NativeCollector {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(NPMNativeCollector.class);
    
    private static final String SHRINKWRAP_FILENAME = "npm-shrinkwrap.json";
    private static final String PACKAGE_FILENAME = "package.json";
    
    private final LogStream logStream;
    
    /**
     * The attributes map is not stored; only the log stream is kept, so no attribute changes this
     * collector's behaviour.
     */
    public NPMNativeCollector(LogStream logStream,
                              ImmutableMap<String, Object> attributes) {
        this.logStream = logStream;
    }
    
    @Override
    public String getName() {
        return "NPM Native Collector";
    }
    
    @Override
    public boolean supports(File projectPath) {
        // Either file qualifies: with only a shrinkwrap file present, collect never runs npm.
        return CollectorUtils.fileExistsWithinFolder(projectPath, PACKAGE_FILENAME)
        || CollectorUtils.fileExistsWithinFolder(projectPath, SHRINKWRAP_FILENAME);
    }
    
    @Override
    public boolean systemIsReady(File dir) {
        String flavorText = String.format("Please run:%n  srcclr test --npm%n" + "to confirm that your system can build and scan NodeJS projects");
        // A readable shrinkwrap file is enough because collect reads it directly; without one, npm
        // must resolve or a fatal configuration message is logged and false returned.
        if (CollectorUtils.fileExistsWithinFolder(dir, SHRINKWRAP_FILENAME)) {
            return true;
        }
        try {
            CollectorUtils.resolveExeOrThrow("npm", flavorText);
            return true;
        } catch (CollectionException e) {
            this.logStream.logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, e.getMessage(), "");
            return false;
        }
    }
    
    @Override
    public LibraryGraphContainer collect(File projectRoot) throws CollectionException {
        try {
            // A null result selects the npm path, and filename records which source the tree text
            // came from for the parser.
            String tree = getShrinkwrapFile(projectRoot);
            String filename;
            if (tree == null) {
                filename = PACKAGE_FILENAME;
                tree = getPackageJsonFile(projectRoot);
            } else {
                filename = SHRINKWRAP_FILENAME;
            }
            final String logMessage = "Building dependency graph";
            LOGGER.info(logMessage);
            logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION, logMessage);
            LibraryGraph graph = NPMTreeParser.parse(filename, tree);
            return new LibraryGraphContainer.Builder().withGraph(graph).build();
        } catch (CollectionException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.UNKNOWN, ex.getMessage()).initCause(ex);
        }
    }
    
    @Override
    public boolean isMethodsSupported(File projectRoot) {
        return false;
    }
    
    private String getPackageJsonFile(File projectRoot) throws CollectionException {
        LOGGER.info("package.json found, using it for evidence collection");
        File npmPath = CollectorUtils.resolveExeOrThrow("npm");
        // Install must finish before listing, since npm ls reports the packages installed under
        // the project.
        runInstall(projectRoot, npmPath);
        return runList(projectRoot, npmPath);
    }
    
    private String getShrinkwrapFile(File projectRoot) throws CollectionException {
        try {
            File shrinkwrapFile = new File(projectRoot, SHRINKWRAP_FILENAME);
            // A missing file, an unreadable one or a directory with that name yields null and so
            // falls back to package.json rather than failing.
            if (!shrinkwrapFile.canRead() || !shrinkwrapFile.isFile()) {
                return null;
            }
            LOGGER.info("npm-shrinkwrap.json found, using it for evidence collection");
            try (InputStream stream = new FileInputStream(shrinkwrapFile)) {
                return IOUtils.toString(stream);
            }
        } catch (Exception ex) {
            // Any failure while opening or reading the file after these checks is reported as an
            // IO error.
            throw new CollectionException(CollectionErrorType.IO, String.format("Couldn't read %s: %s", SHRINKWRAP_FILENAME, ex.getMessage())).initCause(ex);
        }
    }
    
    private void runInstall(File projectRoot, File npmExe) throws CollectionException {
        
        List<String> commands = Lists.newArrayList(npmExe.getAbsolutePath(), "install", "--save");
        Utils.logExecutable("NPM Install", commands, LOGGER, this.logStream);
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(projectRoot);
        pb.command(commands);
        // Merging stderr into stdout lets one read drain everything, so the whole log can be
        // attached to the exception on a nonzero exit.
        pb.redirectErrorStream(true);
        
        try {
            Process process = pb.start();
            // Closing the child's stdin means npm cannot wait on input that will never arrive.
            IOUtils.closeQuietly(process.getOutputStream());
            // Output is read to the end before waitFor, so the child cannot stall on a full pipe
            // while this thread waits for it to exit.
            String output = IOUtils.toString(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Couldn't complete NPM install", output);
            }
        } catch (InterruptedException ex) {
            throw new CollectionException(CollectionErrorType.IO, "The scan was interrupted while waiting for process completion.").initCause(ex);
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Couldn't complete NPM install: " + ex.getMessage()).initCause(ex);
        }
    }
    
    private String runList(File projectRoot, File npmExe) throws CollectionException {
        // The exit code of "npm ls --json" is not checked; stdout is returned as is and stderr is
        // read separately.
        List<String> commands = Lists.newArrayList(npmExe.getAbsolutePath(), "ls", "--json");
        Utils.logExecutable("NPM List", commands, LOGGER, this.logStream);
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(projectRoot);
        pb.command(commands);
        // Stderr stays separate here so that stdout carries only the JSON tree handed to the
        // parser.
        pb.redirectErrorStream(false);
        String error = null;
        try {
            Process process = pb.start();
            IOUtils.closeQuietly(process.getOutputStream());
            // Stderr is drained on another thread while stdout is read on this one; reading both
            // streams at once keeps the child from blocking on either pipe.
            final Future<String> errorFuture = CollectorUtils.readAsync(process.getErrorStream(), this.logStream, LOGGER, "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);
            String output = IOUtils.toString(process.getInputStream());
            
            process.waitFor();
            // error is only set after the stderr reader completes, so a failure before this point
            // reports a null error text.
            error = errorFuture.get();
            
            return output;
        } catch (InterruptedException ex) {
            throw new CollectionException(CollectionErrorType.IO, "The scan was interrupted while waiting for process completion.").initCause(ex);
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Couldn't complete NPM install: " + ex.getMessage(), error).initCause(ex);
        }
    }
}
