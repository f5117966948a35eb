/*
 * Creates VulnerablePartsDetector scanners for Python code, either from an archive stream
 * extracted into a temporary directory or from a directory already on disk. Each scanner gets a
 * PythonCallGraphBuilder rooted at the project directory and seeded with the public method stubs
 * this factory holds at that moment, so withPublicMethodStubs takes effect only if it is called
 * first. Scanning loose files is not supported.
 */
package com.obbevia.methods.python;

import com.obbevia.methods.Cleaner;
import com.obbevia.methods.EntryPointResolver;
import com.obbevia.methods.MethodInfo;
import com.obbevia.methods.MethodScanner;
import com.obbevia.methods.MethodScannerFactory;
import com.obbevia.methods.Utils;
import com.obbevia.methods.VulnerablePartsDetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonMethodScannerFactory implements MethodScannerFactory {

    private static Logger LOGGER = LoggerFactory.getLogger(PythonMethodScannerFactory.class);
    /**
     * Defaults to no stubs when withPublicMethodStubs is never called.
     */
    private Collection<MethodInfo> publicMethodStubs = new ArrayList<>();

    @Override
    public MethodScannerFactory withPublicMethodStubs(Collection<MethodInfo> methods) {
        // Keeps the caller's collection rather than a copy, and only scanners created afterwards
        // see it.
        this.publicMethodStubs = methods;
        return this;
    }

    @Override
    public MethodScanner forArchiveStream(final InputStream archiveStream, Collection<MethodInfo> vulnerableMethods,
                                          EntryPointResolver entryPointResolver) throws IOException {
        // The returned scanner owns this directory. It is deleted when that scanner's cleanup runs,
        // or here when extraction fails and no scanner is returned.
        final Path tempDirectory = Files.createTempDirectory(null);
        Cleaner cleanTempDirectory = new Cleaner() {
            @Override
            public void clean() {
                // Deletes the whole extracted tree and ignores any failure to delete it.
                FileUtils.deleteQuietly(tempDirectory.toFile());
            }
        };
        // Compressor detection, like archive detection below, peeks at the header with mark and reset.
        InputStream tempInputStream = archiveStream.markSupported() ? archiveStream : new BufferedInputStream(archiveStream);
        try {
            CompressorStreamFactory compressorStreamFactory = new CompressorStreamFactory();
            // Wraps the stream in a decompressor when a known compression format is detected; for
            // uncompressed input such as a plain zip or tar, the exception is logged and the raw
            // stream is used unchanged.
            tempInputStream = compressorStreamFactory.createCompressorInputStream(tempInputStream);
        } catch (CompressorException e) {
            LOGGER.warn("Unable to decompress using autodetector: " + e.getMessage());
            LOGGER.debug("Decompression failed", e);
        }

        // The decompressor may not support mark, which archive format detection needs.
        if (!tempInputStream.markSupported()) {
            tempInputStream = new BufferedInputStream(tempInputStream);
        }

        try (ArchiveInputStream archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream(tempInputStream)) {
            ArchiveEntry archiveEntry;
            while ((archiveEntry = archiveInputStream.getNextEntry()) != null) {
                // Normalizing folds away ".." segments, so an entry such as "../x" resolves
                // outside tempDirectory and is caught by the check below.
                Path entryPath = tempDirectory.resolve(archiveEntry.getName()).normalize();

                // Skip entries that would be extracted outside the temporary directory
                if (!entryPath.startsWith(tempDirectory.normalize())) {
                    LOGGER.warn("Skipping archive entry outside of extraction directory: " + archiveEntry.getName());
                    continue;
                }

                if (!Files.exists(entryPath.getParent())) {
                    // Parents are created on demand because an entry may arrive without a
                    // preceding directory entry.
                    Files.createDirectories(entryPath.getParent());
                }

                if (!archiveEntry.getName().endsWith("/")) {
                    // Throws an IOException if the path already exists, for example when an entry
                    // name is duplicated, which aborts extraction and deletes the directory.
                    Files.copy(archiveInputStream, entryPath);
                }
            }

            Path projectRoot = tempDirectory;
            // For tar input, the first child listed in the extraction directory becomes the root,
            // which suits an archive that wraps the project in one top-level folder; other
            // formats, or an empty tar, keep the extraction directory itself.
            if (archiveInputStream instanceof TarArchiveInputStream) {
                try (DirectoryStream<Path> paths = Files.newDirectoryStream(tempDirectory)) {
                    Iterator<Path> iterator = paths.iterator();
                    if (iterator.hasNext()) {
                        projectRoot = iterator.next();
                    }
                }
            }

            PythonCallGraphBuilder callGraphBuilder = new PythonCallGraphBuilder(projectRoot, publicMethodStubs);

            return new VulnerablePartsDetector(vulnerableMethods, entryPointResolver, callGraphBuilder, cleanTempDirectory);
        } catch (IOException | RuntimeException e) {
            // IOException and RuntimeException are rethrown unchanged once the directory is gone.
            cleanTempDirectory.clean();
            throw e;
        } catch (ArchiveException e) {
            cleanTempDirectory.clean();
            LOGGER.error("Unable to unarchive using autodetector", e);
            // An unrecognized archive format is wrapped in an IOException to fit the method's
            // signature.
            throw new IOException(e);
        } finally {
            // Closes the decompressor and buffer wrappers, and through them the archiveStream
            // passed in, on success and failure alike.
            IOUtils.closeQuietly(tempInputStream);
        }
    }

    @Override
    public MethodScanner forFiles(Collection<Path> files, Collection<MethodInfo> vulnerableMethods,
                                  EntryPointResolver entryPointResolver) throws IOException {
        throw new UnsupportedOperationException("File scanning is unsupported");
    }

    @Override
    public MethodScanner forDirectory(Path directory, Collection<MethodInfo> vulnerableMethods,
                                      EntryPointResolver entryPointResolver) throws IOException {
        // The caller's directory is analyzed in place and never deleted, hence the cleaner that
        // does nothing.
        PythonCallGraphBuilder callGraphBuilder = new PythonCallGraphBuilder(directory, publicMethodStubs);

        return new VulnerablePartsDetector(vulnerableMethods, entryPointResolver, callGraphBuilder, Utils.DO_NOTHING_CLEANER);
    }
}
