/*
 * Tests that the Python scanner factory builds a scanner from a tar read off an ordinary file
 * stream. Each test writes a tar into a JUnit temporary folder with the tar helper and opens it
 * through scan. The first test runs the scanner and looks for a call to yaml.load. The second
 * expects an IOException from a tar that holds the same entry twice, then checks that no extracted
 * copy of that entry is left in the system temp directory.
 */
package com.obbevia.methods.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obbevia.methods.CallChain;
import com.obbevia.methods.MethodInfo;
import com.obbevia.methods.MethodScanner;
import com.obbevia.methods.PermissiveEntryPointResolver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PythonMethodScannerFactoryTest {

    /**
     * The one target method: class "yaml", method "load", empty descriptor; it is both handed to
     * the factory and used as the key into the scan result.
     */
    private static final MethodInfo LOAD = new MethodInfo("yaml", "load", "");

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void tarFromPlainFileStreamIsScanned() throws IOException {
        Path tar = tar("proj/main.py", "import yaml\n\n\ndef run():\n    yaml.load('a')\n");

        MethodScanner scanner = scan(tar);
        try {
            Collection<CallChain> chains = scanner.scan().get(LOAD);
            // A missing chain makes next() throw NoSuchElementException, which fails the test.
            assertEquals("run", chains.iterator().next().getCalls().get(0).getCaller().getMethodName());
        } finally {
            // In finally so cleanup runs even when the assertion fails.
            scanner.cleanup();
        }
    }

    @Test
    public void failedExtractionLeavesNoTemporaryDirectory() throws IOException {
        // The entry is named after this test's fresh temporary folder, so the check below cannot
        // match an unrelated directory in the system temp directory.
        String name = temp.getRoot().getName() + ".py";
        Path tar = tar("proj/" + name, "x = 1\n", "proj/" + name, "x = 2\n");

        assertThrows(IOException.class, () -> scan(tar));

        // Files.list keeps a directory handle open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> dirs = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            assertEquals(0, dirs.filter(dir -> Files.exists(dir.resolve("proj").resolve(name))).count());
        }
    }

    private static MethodScanner scan(Path tar) throws IOException {
        InputStream in = new FileInputStream(tar.toFile());
        return new PythonMethodScannerFactory()
                .forArchiveStream(in, Collections.singletonList(LOAD), new PermissiveEntryPointResolver());
    }

    /**
     * A tar of the given entry names and contents, in turn.
     */
    private Path tar(String... namesAndContents) throws IOException {
        Path tar = temp.newFile().toPath();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar))) {
            // Arguments come in pairs: even index is the entry name, the next index its content;
            // ("a.py", "x", "b.py", "y") gives two entries.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] content = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                // The size is the UTF-8 byte count, not the string length, and must be set before
                // putArchiveEntry; closeArchiveEntry fails if the bytes written differ from it.
                entry.setSize(content.length);
                out.putArchiveEntry(entry);
                out.write(content);
                out.closeArchiveEntry();
            }
        }
        return tar;
    }
}
