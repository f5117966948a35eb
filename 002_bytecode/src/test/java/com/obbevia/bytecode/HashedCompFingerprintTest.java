/*
 * Compiles small Java sources with the system compiler, packs them into in-memory jars and checks
 * CompFingerprint and HashedCompFingerprint against them. compile writes the sources under package
 * p and returns the class bytes sorted by entry name. jar packs them with one fixed entry time,
 * and read parses the jar into a CompFingerprint. The tests cover hash stability, insensitivity to
 * entry order and time, per-method diffs, similarity checks and the failure of deserializing
 * truncated data.
 */
package com.obbevia.bytecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

public class HashedCompFingerprintTest {

    /**
     * A and A_CHANGED differ only in the body of f. A_OTHER_METHODS replaces f with g and h, and B
     * adds a class that has a field.
     */
    private static final String A = "package p; public class A { public int f(int x) { return x + 1; } }";
    private static final String A_CHANGED = "package p; public class A { public int f(int x) { return x * 2 + 1; } }";
    private static final String A_OTHER_METHODS = "package p; public class A { public int g() { return 1; } public int h() { return 2; } }";
    private static final String B = "package p; public class B { String s; public String g() { return s.trim(); } }";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hashIsTheSameForTheSameClassesAndDiffersWhenAMethodBodyChanges() throws IOException {
        // Every jar here uses the same entry time, so only the changed body of f can make the
        // third hash differ.
        final String hash = hash(jar(compile(A, B), 1_000_000_000_000L));

        assertNotNull(hash);
        assertEquals(hash, hash(jar(compile(A, B), 1_000_000_000_000L)));
        assertNotEquals(hash, hash(jar(compile(A_CHANGED, B), 1_000_000_000_000L)));
    }

    @Test
    public void entryOrderAndTimestampsOfTheJarDoNotChangeTheHash() throws IOException {
        final Map<String, byte[]> classes = compile(A, B);
        final Map<String, byte[]> reversed = new LinkedHashMap<>();
        final List<String> names = new ArrayList<>(classes.keySet());
        Collections.reverse(names);
        names.forEach(name -> reversed.put(name, classes.get(name)));
        final byte[] jar = jar(classes, 1_000_000_000_000L);
        final byte[] other = jar(reversed, 1_500_000_000_000L);

        assertFalse(Arrays.equals(jar, other));
        assertEquals(hash(jar), hash(other));
    }

    @Test
    public void classDiffReportsTheChangedMethodAndItsAddedInstructions() throws IOException {
        // Classes are looked up by a key that joins the class's internal name and its superclass
        // with a colon.
        final ClassFingerprint before = read(jar(compile(A), 0L)).getClassMap().get("p/A:java/lang/Object");
        final ClassFingerprint after = read(jar(compile(A_CHANGED), 0L)).getClassMap().get("p/A:java/lang/Object");

        final ClassDiffInfo diff = before.diffClass(after);

        assertTrue(diff.getMethodsAdded().isEmpty() && diff.getMethodsRemoved().isEmpty());
        assertEquals(ImmutableSet.of("f:(I)I"), diff.getChangedMethods().keySet());
        // x + 1 compiles to ILOAD, ICONST_1, IADD, IRETURN, and x * 2 + 1 compiles to ILOAD,
        // ICONST_2, IMUL, ICONST_1, IADD, IRETURN. So ICONST_2 and IMUL are added in that order
        // and nothing is removed.
        assertEquals(ImmutableList.of(Opcodes.ICONST_2, Opcodes.IMUL), diff.getChangedMethods().get("f:(I)I").getInsnAdded());
        assertTrue(diff.getChangedMethods().get("f:(I)I").getInsnRemoved().isEmpty());
    }

    @Test
    public void aClassWithoutFieldsIsModifiedAndNotSimilarWhenItsMethodBodiesOrMethodsChange() throws IOException {
        final CompFingerprint before = read(jar(compile(A), 0L));
        final CompDiffInfo changedBody = before.diff(read(jar(compile(A_CHANGED), 0L)).getClassMap());
        final CompDiffInfo otherMethods = before.diff(read(jar(compile(A_OTHER_METHODS), 0L)).getClassMap());

        assertEquals(ImmutableSet.of("p/A:java/lang/Object"), changedBody.getClassesModified().keySet());
        assertFalse(before.isSimilar(changedBody, 1, 1, 1, 0.9));
        assertFalse(before.isSimilar(otherMethods, 1, 0.9, 1, 0));
    }

    @Test(expected = IOException.class)
    public void deserializingATruncatedHashedFingerprintFails() throws IOException {
        // Cutting the serialized map in half must make deserializeClassMap throw an IOException
        // rather than return partial data.
        final byte[] bytes = new HashedCompFingerprint(read(jar(compile(A), 0L))).serializeClassMap().toByteArray();

        new HashedCompFingerprint().deserializeClassMap(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length / 2)));
    }

    private static String hash(final byte[] jar) throws IOException {
        return new HashedCompFingerprint(read(jar)).hash();
    }

    private static CompFingerprint read(final byte[] jar) throws IOException {
        final CompFingerprint fingerprint = new CompFingerprint();
        fingerprint.read(new ByteArrayInputStream(jar));
        return fingerprint;
    }

    /** Compiles the sources (package p) with --release 8; returns the class files by jar entry name, sorted. */
    private Map<String, byte[]> compile(final String... sources) throws IOException {
        final Path dir = tmp.newFolder().toPath();
        final Path out = Files.createDirectories(dir.resolve("out"));
        final List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-d", out.toString()));
        for (String source : sources) {
            // The class name is the word after the first "class ", which works because every
            // source is written as "public class X {".
            final String name = source.split("class ")[1].split(" ")[0];
            final Path file = Files.createDirectories(dir.resolve("p")).resolve(name + ".java");
            Files.write(file, source.getBytes(StandardCharsets.UTF_8));
            args.add(file.toString());
        }
        // javac returns 0 only on success, so a source that fails to compile stops the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // TreeMap keeps entries sorted by name, which gives jar a fixed order that the
        // reverse-order test can invert.
        final Map<String, byte[]> classes = new TreeMap<>();
        try (Stream<Path> files = Files.list(out.resolve("p"))) {
            for (Path p : files.collect(Collectors.toList())) {
                classes.put("p/" + p.getFileName(), Files.readAllBytes(p));
            }
        }
        return classes;
    }

    /** Packs the class files into a jar, in the map's order, every entry carrying the given time. */
    private static byte[] jar(final Map<String, byte[]> classes, final long time) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jos = new JarOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> clazz : classes.entrySet()) {
                final JarEntry entry = new JarEntry(clazz.getKey());
                // Every entry gets the same time, so jars built from the same classes come out
                // with the same bytes.
                entry.setTime(time);
                jos.putNextEntry(entry);
                jos.write(clazz.getValue());
                jos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
