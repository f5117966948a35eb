package com.obbevia.engine.component.collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.srcclr.sdk.CoordinateType;
import com.srcclr.sdk.Coords;
import com.srcclr.sdk.LibraryGraph;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects Bower components by running "bower install" and then "bower list --json" in the project
 * root, and turns the JSON tree into a LibraryGraph. It does nothing unless the "bower" attribute
 * is set.
 */
public class BowerNativeCollector implements NativeCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(BowerNativeCollector.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String BOWER_FILE_NAME = "bower.json";
    private static final String ENABLE_ENGINE_ATTRIBUTE = "bower";

    private final LogStream logStream;
    private final boolean enabled;

    public BowerNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        this.logStream = logStream;

        // A missing attribute becomes the string "null", which parses as false. Boolean.TRUE,
        // "true" and "TRUE" all enable the collector, because the parse ignores case.
        this.enabled = Boolean.valueOf(String.valueOf(attributes.get(ENABLE_ENGINE_ATTRIBUTE)));
    }

    @Override
    public String getName() {
        return "Bower Native Collector";
    }

    @Override
    public boolean supports(File projectPath) {
        // When disabled, the project is reported as unsupported even if a bower.json is present.
        if (!enabled) {
            LOGGER.debug("Skipping Bower because currently disabled");
            return false;
        }
        return CollectorUtils.fileExistsWithinFolder(projectPath, BOWER_FILE_NAME);
    }

    @Override
    public boolean systemIsReady(File projectDir) {
        if (!enabled) {
            LOGGER.debug("Skipping Bower because currently disabled");
            return false;
        }

        // Go through the motions of resolving the relevant executables, being
        // careful to log and return false rather than throw.
        try {
            // This only checks that "bower" can be resolved. The install and list commands later
            // start "bower" by name through the PATH.
            CollectorUtils.resolveExeOrThrow("bower");
        } catch (CollectionException e) {
            final String flavorText = String.format("%s%nPlease run:%n  srcclr test --bower%nto confirm that your system can scan Bower projects", e.getMessage());
            // The problem is reported through the log stream so that the caller gets a plain false
            // instead of an exception.
            logStream.logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, flavorText, "");
            return false;
        }

        return true;
    }
    
    /**
     * Lets a one-shot Iterator be used in a for-each loop. iterator() hands back the same instance
     * every time, so each wrapper can be walked only once.
     */
    private class IteratorIterable<T> implements Iterable<T> {
        Iterator<T> iterator;

        IteratorIterable(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        @Override
        public Iterator<T> iterator() {
            return iterator;
        }
    }

    @Override
    @Nonnull
    public LibraryGraphContainer collect(final File projectRoot) throws CollectionException {
        File bowerDotJson = new File(projectRoot, "bower.json");
        if (!bowerDotJson.exists() || !bowerDotJson.canRead()) {
           throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Could not open bower.json");
        }
        // runBowerInstall waits for the install to exit, and a nonzero exit code aborts collection
        // before list is run.
        runBowerInstall(projectRoot);
        final LibraryGraph graph = runBowerListGetComponentsAndVersions(projectRoot);

        return new LibraryGraphContainer.Builder().withGraph(graph).build();
    }

    @Override
    public boolean isMethodsSupported(File projectRoot) {
        return false;
    }

    /**
     * Helper function for {@link #getLibraryGraphFromListInputStream(InputStream)}.
     *
     * @param node node containing the pkgMeta information
     * @param isDev is the node in the dev dependencies
     * @param isTop top of the graph
     * @param alreadySeen map some coords to library graphs of them that have
     *      already been parsed. If this is not the top level of a recursive
     *      call, will not regenerate the descendants of thes coords, as those
     *      subtrees should be shared by reference.
     *
     * @return graph rooted at the requested node
     *
     * @throws CollectionException in case of error
     */
    private LibraryGraph getComponentGraphFromPkgNode(JsonNode node, boolean isDev, boolean isTop, Map<Coords, LibraryGraph> alreadySeen)
            throws CollectionException {
        // Every level of the tree must be a JSON object, not only the top level; a malformed
        // dependency entry fails the whole collection.
        if (null == node || !node.isObject())
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
                    "Unexpected format for bower list: expected top-level JSON object.");

        final LibraryGraph.Builder builder = new LibraryGraph.Builder();

        // Find name

        final JsonNode pkgMetaNode = node.get("pkgMeta");

        // The top node is the project itself, so it gets no coords. Only its dependencies become
        // components.
        if (!isTop) {
            // Construct coordinates

            final Coords.Builder componentBuilder = new Coords.Builder().
                withCoordinateType(CoordinateType.BOWER);
    
            final JsonNode nameNode = pkgMetaNode.get("name");
    
            if (null == nameNode || !nameNode.isTextual())
                throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
                        "Unexpected format for bower list: expected a string bower package name");
    
            componentBuilder.withCoordinate1(nameNode.textValue());
    
            // isDev comes from the caller, which checks the parent's declared devDependencies.
            if (isDev)
                componentBuilder.withScope("dev");
    
            // Find version

            final JsonNode versionNode = pkgMetaNode.get("version");
    
            if (null == versionNode || !versionNode.isTextual())
                throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
                        "Unexpected format for bower list: expected a string bower package version");
    
            componentBuilder.withVersion(versionNode.textValue());

            // Check that we haven't already gotten graph for this coords
            // before trying to get its subgraph

            final Coords coords = componentBuilder.build();
            // A package reached a second time returns the graph built the first time. Shared
            // subtrees are built once and then referenced from each parent.
            final LibraryGraph alreadySeenGraph = alreadySeen.get(coords);

            if (null != alreadySeenGraph)
                return alreadySeenGraph;

            // Set as coords

            builder.withCoords(coords);
        }

        // Find names of dev dependencies so we can tell which components are
        // in the dev scope

        final Set<String> devDependencyNames = new HashSet<>();

        // Only the names under devDependencies are used; their version ranges are ignored.
        final JsonNode devDependenciesMetaNode = pkgMetaNode.get("devDependencies");

        if (null != devDependenciesMetaNode) {
            for (String devDepName : new IteratorIterable<>(devDependenciesMetaNode.fieldNames())) {
                devDependencyNames.add(devDepName);
            }
        }

        // Recursively set direct dependencies

        final Set<LibraryGraph> directDependencies = new HashSet<>();

        // Dependencies are read from the list node itself (the resolved tree), while
        // devDependencies are read from the declared pkgMeta.
        final JsonNode dependenciesNode = node.get("dependencies");

        if (null != dependenciesNode) {
            for (Map.Entry<String, JsonNode> dependencyEntry : new IteratorIterable<>(dependenciesNode.fields())) {
                final LibraryGraph dependencyGraph = getComponentGraphFromPkgNode(
                        dependencyEntry.getValue(), 
                        isDev || devDependencyNames.contains(dependencyEntry.getKey()),
                        false,
                        alreadySeen);

                directDependencies.add(dependencyGraph);
            }
        }

        // Add all the direct dependencies as dependencies of this component

        final LibraryGraph graph = builder.withDirects(directDependencies).withFilename(BOWER_FILE_NAME).build();
        final Coords coords = graph.getCoords();

        // The root has no coords, so it is never cached and is never returned from the cache.
        if (null != coords) {
            alreadySeen.put(coords, graph);
        }

        return graph;
    }

    /**
     * @return the CollectionException that has been created.
     */
    private CollectionException debugOutputAndCreateCollectionException(final Exception cause, final CollectionErrorType type, final String message) {
        LOGGER.debug(message, cause);
        return new CollectionException(type, message);
    }

    /**
     * Package-private so a stream can be parsed directly without running bower.
     */
    LibraryGraph getLibraryGraphFromListInputStream(InputStream listJson)
            throws CollectionException, IOException {
        // Load JSON from `bower list`

        final JsonNode node = MAPPER.readTree(listJson);

        // A new map for each parse, so cached subtrees never leak between collections.
        return getComponentGraphFromPkgNode(node, false, true, new HashMap<>());
    }

    /**
     * Runs the {@code bower list} command in the given directory,
     * parsing the output (JSON format)
     *
     * @param projectDir root of the project directory
     *
     * @return a {@link LibraryGraph} of the bower project's components
     *      and version numbers
     *
     * @throws CollectionException in case of error
     */
    LibraryGraph runBowerListGetComponentsAndVersions(final File projectDir) throws CollectionException {
        final ProcessBuilder bowerListBuilder = new ProcessBuilder();
        bowerListBuilder.directory(projectDir);

        // The --json output is what getLibraryGraphFromListInputStream parses.
        bowerListBuilder.command("bower", "list", "--json");

        final Process bowerList;

        try {
            bowerList = bowerListBuilder.start();
        } catch (IOException e) {
            throw debugOutputAndCreateCollectionException(e, CollectionErrorType.PACKAGE_MANAGER,
                    "An error occurred while running bower list: " + e.getMessage());
        }

        // The stdout stream is closed by try-with-resources once parsing finishes or fails; the
        // process and its other streams are released after it.
        try (InputStream listJson = bowerList.getInputStream()) {
            return getLibraryGraphFromListInputStream(listJson);
        } catch (IOException e) {
            throw debugOutputAndCreateCollectionException(e, CollectionErrorType.PACKAGE_MANAGER,
                    "An error occurred while reading the output of bower list: " + e.getMessage());
        } finally {
            bowerList.destroy();
        }
    }

    void runBowerInstall(File projectDir) throws CollectionException {
        final ProcessBuilder bowerInstallBuilder = new ProcessBuilder();
        bowerInstallBuilder.directory(projectDir);

        bowerInstallBuilder.command("bower", "install");

        final Process bowerInstall;
        try {
            bowerInstall = bowerInstallBuilder.start();
        } catch (IOException e) {
            throw debugOutputAndCreateCollectionException(e, CollectionErrorType.PACKAGE_MANAGER,
                    "An error occurred while running bower install: " + e.getMessage());
        }

        try {
            // Stdout is read to EOF before waitFor, so bower cannot block on a full pipe while
            // this thread waits for it. The captured text becomes the error detail.
            String output = CollectorUtils.readAndLog(bowerInstall.getInputStream(), logStream, LOGGER,
                "com.srcclr.evidence.compilation", Stage.EVIDENCE_COLLECTION);

            final int retCode = bowerInstall.waitFor();

            if (0 != retCode) {
                throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
                    "Bower install did not complete successfully", output);
            }
        } catch (IOException | InterruptedException e) {
            // Read failures and interruption both become the same PACKAGE_MANAGER error.
            throw debugOutputAndCreateCollectionException(e, CollectionErrorType.PACKAGE_MANAGER,
                    "An error occurred while running bower install: " + e.getMessage());
        }
    }
}
