/*
 * Defines a template for collectors that run an external build, which writes a JSON dependency
 * graph. collect creates a temporary graph file and asks the subclass's makeGraphBuildingProcess
 * to start a process that writes to it. It then streams the process output to the log, waits for
 * the exit code and deserializes the graphs. The temporary file is deleted on every path once it
 * exists. Failures are mapped to CollectionException types, and handleNonZeroProcessExit lets
 * subclasses decide what a non-zero exit means. A single root graph with missing coordinates is
 * rebuilt with placeholder values.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.client.Client;
import com.obbevia.api.client.ObbeViaClient;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.ClassFileVisitor;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.srcclr.sdk.Coords;
import com.srcclr.sdk.LibraryGraph;
import com.srcclr.sdk.LibraryGraphContainer;
import com.srcclr.sdk.LibraryGraphSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract implementation of {@link NativeCollector} that runs a graph building process
 * and converts the JSON graph file it writes into a graph result.
 */
abstract class JsonComponentGraphNativeCollector implements NativeCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonComponentGraphNativeCollector.class);
    /**
     * Written into a single root graph in place of any coordinate or version that is null or
     * empty.
     */
    private static final String UNDEFINED_VALUE = "<undefined>";

    protected final LogStream logStream;

    /**
     * Name of the build tool, used in error messages.
     */
    private final String builderName;
    protected final ImmutableMap<String, Object> attributes;
    /**
     * Built once per collector; API_BASE_URI must hold a URI object, otherwise the cast below
     * throws ClassCastException.
     */
    protected final Client client;

    JsonComponentGraphNativeCollector(LogStream logStream, String builderName,
                                      ImmutableMap<String, Object> attributes) {
        this.logStream = logStream;
        this.builderName = builderName;
        this.attributes = attributes;
        ObbeViaClient.Builder builder = new ObbeViaClient.Builder();
        URI apiBase = (URI) attributes.get("API_BASE_URI");
        if (apiBase != null) {
            builder.withBaseURI(apiBase);
        }
        this.client = builder.build();
    }

    @Nonnull
    @Override
    public LibraryGraphContainer collect(File projectRoot) throws CollectionException {
        File graphFile;
        // Kept outside the try so the interrupt handler can attach whatever output was captured;
        // it stays null if the interrupt comes before the output is read.
        String output = null;
        try {
            graphFile = File.createTempFile("graph-", ".json");
        } catch (IOException ex) {
            throw new CollectionException(
                CollectionErrorType.IO,
                "Couldn't create a temporary graph file: " + ex.getMessage()
            ).initCause(ex);
        }

        // Start the graph building process

        Process process = null;
        try {
            process = makeGraphBuildingProcess(projectRoot, graphFile);
        } catch (IOException | UnsupportedOperationException ex) {
            throw new CollectionException(
                CollectionErrorType.IO,
                "Couldn't execute " + builderName + ": " + ex.getMessage()
            ).initCause(ex);
        } finally {
            // The file is deleted here only when no process was started, including when
            // makeGraphBuildingProcess throws a CollectionException that passes through unchanged;
            // otherwise the later finally block deletes it.
            if (process == null) {
                FileUtils.deleteQuietly(graphFile);
            }
        }

        try {
            // Closing stdin tells the child that no input will come, so a build that reads from
            // stdin sees end of input instead of waiting.
            IOUtils.closeQuietly(process.getOutputStream());

            // Stdout is drained on another thread so that a full pipe cannot stall the child while
            // this thread waits; the future's text becomes the output attached to errors.
            Future<String> outputFuture = CollectorUtils.readAsync(
                    process.getInputStream(),
                    logStream,
                    LOGGER,
                    "com.srcclr.evidence.compilation",
                    Stage.EVIDENCE_COLLECTION
            );
            // The stderr future is discarded, so that text is only logged and never becomes part
            // of the output.
            CollectorUtils.readAsync(
                    process.getErrorStream(),
                    logStream,
                    LOGGER,
                    "com.srcclr.evidence.info",
                    Stage.EVIDENCE_COLLECTION
            );

            // Wait for the build to finish

            int result = process.waitFor();
            // get waits for the reader to finish after the process exits, so the output is
            // complete.
            output = outputFuture.get();

            if (result != 0) {
                LOGGER.error("Encountered errors while collecting component information.");
                // The default implementation throws a PACKAGE_MANAGER error. An override that
                // returns normally lets collection go on and read the graph file.
                handleNonZeroProcessExit(result, output);
            }

            // Deserialize build results

            Set<LibraryGraph> graphs;
            try (InputStream is = new FileInputStream(graphFile)) {
                graphs = LibraryGraphSerializer.read(is).getGraphs();
            } catch (IOException ex) {
                throw new CollectionException(
                    CollectionErrorType.IO,
                    "Couldn't read generated graph file: " + ex.getMessage()
                ).initCause(ex);
            }
            // Every result passes through validateRoot before it is wrapped.
            return new LibraryGraphContainer.Builder()
                    .withGraphs(validateRoot(graphs))
                    .build();
        } catch (CollectionException ex) {
            // Rethrown unchanged so that the generic catch below cannot relabel the IO and
            // PACKAGE_MANAGER errors as UNKNOWN.
            throw ex;
        } catch (InterruptedException ex) {
            // An interrupted wait stops the build and is reported as IO, with whatever output had
            // been captured so far.
            process.destroy();
            // Unlike the other wrapped exceptions, this one carries the captured output but not
            // the InterruptedException as its cause.
            throw new CollectionException(
                CollectionErrorType.IO,
                "An error occurred while waiting for the build to finish: " + ex.getMessage(),
                output
            );
        } catch (Exception ex) {
            // Anything else, such as an ExecutionException from the output future, becomes UNKNOWN
            // with only its message; the cause is not attached.
            throw new CollectionException(
                CollectionErrorType.UNKNOWN,
                ex.getMessage()
            );
        } finally {
            // Runs after success and after every failure above.
            FileUtils.deleteQuietly(graphFile);
        }
    }

    protected void handleNonZeroProcessExit(int exitCode, String output) throws CollectionException {
        throw new CollectionException(
            CollectionErrorType.PACKAGE_MANAGER,
            builderName + " compilation failed",
            output
        );
    }

    @Override
    public boolean isMethodsSupported(File projectRoot) {
        // Methods are supported only when ClassFileVisitor finds at least one file under the
        // canonical project root; any error, such as a missing directory, gives false.
        try {
            ClassFileVisitor visitor = new ClassFileVisitor();

            Files.walkFileTree(Paths.get(projectRoot.getCanonicalPath()), visitor);
            return !visitor.getFiles().isEmpty();
        } catch (Exception e) {
            logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION, "Unable to determine vulnerable methods support, skipping.");
            LOGGER.error("Couldn't scan for class files.", e);
            return false;
        }
    }

    /**
     * Create a process that will use various collection tools to write all collected
     * graph data in JSON format to an output file.
     */
    protected abstract Process makeGraphBuildingProcess(File projectRoot, File outputFile)
        throws CollectionException, IOException;

    /**
     * Only a result of exactly one graph is checked; zero or several graphs come back unchanged.
     * For example, coordinates "group1", "" and a null version with a two-coordinate type become
     * "group1", "<undefined>", "<undefined>", and the hashes, file name, line number, scope,
     * platform and direct dependencies are copied over.
     */
    private Set<LibraryGraph> validateRoot(Set<LibraryGraph> graphs) {
        if (graphs.size() == 1) {
            final LibraryGraph root = graphs.toArray(new LibraryGraph[1])[0];
            final Coords coords = root.getCoords();
            final String coord1 = coords.getCoordinate1();
            final String coord2 = coords.getCoordinate2();
            final String version = coords.getVersion();

            boolean isCoord1Missing = Strings.isNullOrEmpty(coord1);
            // Coordinate 2 counts as missing only for two-coordinate types; for other types an
            // empty value is passed through unchanged.
            boolean isCoord2Missing = (coords.getCoordinateType().getCoordinateCount() == 2) && Strings.isNullOrEmpty(coord2);
            boolean isVersionMissing = Strings.isNullOrEmpty(version);
            if (isCoord1Missing || isCoord2Missing || isVersionMissing) {
                final LibraryGraph newRoot = new LibraryGraph.Builder()
                        .withBytecodeHash(root.getBytecodeHash())
                        .withSha1(root.getSha1())
                        .withSha2(root.getSha2())
                        .withFilename(root.getFilename())
                        .withLineNumber(root.getLineNumber())
                        .withCoords(new Coords.Builder()
                                .withCoordinate1(isCoord1Missing ? UNDEFINED_VALUE : coord1)
                                .withCoordinate2(isCoord2Missing ? UNDEFINED_VALUE : coord2)
                                .withVersion(isVersionMissing ? UNDEFINED_VALUE : version)
                                .withCoordinateType(coords.getCoordinateType())
                                .withScope(coords.getScope())
                                .withPlatform(coords.getPlatform())
                                .build())
                        .withDirects(root.getDirects())
                        .build();
                // The rebuilt root replaces the original, and the result is again a one-element
                // set.
                return new LinkedHashSet<>(Arrays.asList(newRoot));
            }
        }

        return graphs;
    }
}
