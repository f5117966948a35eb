/*
 * Walks the project tree, following symbolic links, and builds one library graph for each readable
 * .jar file outside skipped folders. Each graph holds the jar's SHA-1 and SHA-256 checksums, and a
 * bytecode hash when the jar can be fingerprinted. JarVisitor gathers the graphs in a set during
 * the walk, and collect reads that set once the walk is over. No external tool is needed. An
 * unreadable file or jar is logged and skipped, and a failed walk yields an empty container rather
 * than an exception.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.obbevia.bytecode.CompFingerprint;
import com.obbevia.bytecode.HashedCompFingerprint;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.srcclr.sdk.LibraryGraph;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link NativeCollector} scans the project for Jar files.
 */
public class JarNativeCollector implements NativeCollector {

    /**
     * One instance per collect call. The project root is kept so that graph file names are stored
     * relative to it.
     */
    private static class JarVisitor extends SimpleFileVisitor<Path> {

        private final Path projectRoot;
        private final Set<LibraryGraph> graphs;

        JarVisitor(Path projectRoot) {
            this.graphs = new HashSet<>();
            this.projectRoot = projectRoot;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException ex) {
            // With FOLLOW_LINKS a symlink cycle shows up here as FileSystemLoopException;
            // returning CONTINUE skips only that entry and keeps the walk going.
            if (ex instanceof FileSystemLoopException) {
                LOGGER.debug("File system loop detected at {}, ignoring branch.", file, ex);
            } else {
                // sometimes a directory or file is inaccessible for
                // various reasons, ignore & skip
                LOGGER.debug("Failed to search {}, ignoring branch.", file, ex);
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dirPath, BasicFileAttributes attrs) {
            final String folderName = dirPath.getFileName().toString();

            // Names are matched exactly and at every depth, including the start directory, so a
            // project root named "build" skips the whole walk. Path.endsWith compares name
            // elements, so "module/src/test" matches and "src/testdata" does not.
            if (IGNORED_FOLDERS.contains(folderName) ||
                    dirPath.toFile().isHidden() ||
                    dirPath.endsWith(TEST_RESOURCES)) {
                return FileVisitResult.SKIP_SUBTREE; // skip build output, hidden and test folders
            }

            return FileVisitResult.CONTINUE; // explore further
        }

        @Override
        public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
            final File file = filePath.toFile();

            // The suffix check is case sensitive, so "lib.JAR" is not scanned.
            if (file.getName().endsWith(".jar")) {
                graphs.addAll(collectGraphs(file));
            }

            return FileVisitResult.CONTINUE;
        }

        private Set<LibraryGraph> collectGraphs(File file) {
            final String relativeFileName = projectRoot.relativize(file.toPath()).toString();
            final Set<LibraryGraph> graphs = new HashSet<>();
            // The streams are chained so that every byte read through sha2Stream also passes
            // through sha1Stream, and both digests cover the same bytes in a single pass.
            try (InputStream jarInputStream = new FileInputStream(file);
                 DigestInputStream sha1Stream = new DigestInputStream(jarInputStream, MessageDigest.getInstance("SHA-1"));
                 DigestInputStream sha2Stream = new DigestInputStream(sha1Stream, MessageDigest.getInstance("SHA-256"))) {

                LibraryGraph.Builder builder = new LibraryGraph.Builder();

                try {
                    CompFingerprint fingerprint = new CompFingerprint();
                    // The fingerprint reads from the outer stream, so the bytes it consumes are
                    // counted in both digests.
                    fingerprint.read(sha2Stream);

                    HashedCompFingerprint hash = new HashedCompFingerprint(fingerprint);

                    builder.withBytecodeHash(hash.hash());
                } catch (IllegalArgumentException ex) {
                    LOGGER.info("Could not compute bytecode hash for {}: {}, ignoring.",
                            relativeFileName,
                            ex.getMessage());
                } catch (NullPointerException ex) {
                    // bytecode hashing can fail this way on some jars; the checksums are still computed
                    LOGGER.debug("Error computing bytecode for {}", relativeFileName);
                }

                // consume whatever is left in stream to generate the checksum
                ByteStreams.copy(sha2Stream, NullOutputStream.NULL_OUTPUT_STREAM);

                final LibraryGraph graph = builder
                        .withFilename(relativeFileName)
                        .withSha1(Hex.encodeHexString(sha1Stream.getMessageDigest().digest()))
                        .withSha2(Hex.encodeHexString(sha2Stream.getMessageDigest().digest()))
                        .build();

                graphs.add(graph);
                LOGGER.debug("Analyzed {} (sha2={}, bytecode={})", relativeFileName, graph.getSha2(), graph.getBytecodeHash());
            } catch (Exception ex) {
                LOGGER.info("Could not scan {}", file, ex);
            }
            return graphs;
        }

        public Set<LibraryGraph> getGraphs() {
            return graphs;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JarNativeCollector.class);
    private static final ImmutableSet<String> IGNORED_FOLDERS = ImmutableSet.of("target", "build", "bin");
    private static final Path TEST_RESOURCES = Paths.get("src", "test");

    /**
     * Used only to report the final jar count; the attributes map is not stored.
     */
    private final LogStream logStream;

    @SuppressWarnings("unused")
    public JarNativeCollector(LogStream logStream,
                              ImmutableMap<String, Object> attributes) {
        this.logStream = logStream;
    }

    @Override
    public String getName() {
        return "Jar Collector";
    }

    @Override
    public boolean supports(File projectPath) {
        // Any readable path is accepted, so this collector applies to every project.
        return projectPath.canRead();
    }

    @Override
    public boolean systemIsReady(File projectDir) {
        return true; // no required tools
    }

    @SuppressWarnings({"PMD.PrematureDeclaration", "PMD.AvoidReassigningLoopVariables"})
    @Override
    public LibraryGraphContainer collect(File projectRoot) throws CollectionException {
        final Path projectPath = projectRoot.toPath();
        final JarVisitor jarVisitor = new JarVisitor(projectPath);
        final LibraryGraphContainer.Builder graphsBuilder = new LibraryGraphContainer.Builder();
        try {
            // Integer.MAX_VALUE removes the depth limit, and following links is the reason the
            // loop handling in visitFileFailed is needed.
            Files.walkFileTree(
                    projectPath,
                    EnumSet.of(FileVisitOption.FOLLOW_LINKS),
                    Integer.MAX_VALUE,
                    jarVisitor);
            graphsBuilder.withGraphs(jarVisitor.getGraphs());
        } catch (IOException ex) {
            // Graphs found before the failure are dropped because withGraphs is never reached, so
            // an empty container is returned and the log reports 0.
            LOGGER.error("Couldn't walk the file tree for {}, jar graphs was not collected", projectRoot, ex);
        }
        final LibraryGraphContainer graphs = graphsBuilder.build();
        // The count is the number of graphs in the container; jars that failed to scan are not
        // counted.
        logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION, String.format("Analyzed %s jar files", graphs.getGraphs().size()));
        return graphs;
    }

    @Override
    public boolean isMethodsSupported(File projectRoot) {
        return false;
    }

}
