/*
 * Runs the component engine end to end on small projects in temporary folders. Each test writes a
 * manifest or build file, and scan commits the folder with TestGit, reads its git metadata and
 * runs an engine whose log stream records every message. Tests then compare the evidence set with
 * evidence built by hand, or check the error type of the CollectionException and what was logged.
 * The API base URI is a loopback address.
 */
package com.obbevia.engine.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.bytecode.CompFingerprint;
import com.obbevia.bytecode.HashedCompFingerprint;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.util.io.GitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scans small git repositories the way the agent does: git metadata, then the engine.
 */
public class ComponentEngineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Messages from both log and logFatal go into this one list, so a test can search it whatever
   * the severity; JUnit makes a new instance for each test, so it starts empty.
   */
  private final List<String> logged = new ArrayList<>();

  private final LogStream logStream = new LogStream() {
    @Override
    public void log(String id, Stage stage, String message) {
      logged.add(message);
    }

    @Override
    public void logFatal(String id, Stage stage, String message, String details) {
      logged.add(message);
    }
  };

  @Test
  public void npmShrinkwrapGivesEachPackageWithItsFile() throws Exception {
    // debug is nested under express, yet both are expected flat with the file name and no line
    // number, while the root package app is not in the expected set.
    final File dir = project("npm", "npm-shrinkwrap.json",
        "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{"
            + "\"express\":{\"version\":\"4.16.0\",\"dependencies\":{\"debug\":{\"version\":\"2.6.9\"}}}}}");

    assertEquals(
        ImmutableSet.of(manifestEvidence(CoordinateType.NPM, "express", "4.16.0", "npm-shrinkwrap.json", null),
            manifestEvidence(CoordinateType.NPM, "debug", "2.6.9", "npm-shrinkwrap.json", null)),
        scan(dir).getEvidence());
  }

  @Test
  public void gemfileLockGivesDirectAndTransitiveGemsAtTheirDependencyLine() throws Exception {
    final File dir = project("gem", "Gemfile.lock", String.join("\n",
        "GEM",
        "  remote: https://rubygems.org/",
        "  specs:",
        "    rack (2.0.1)",
        "    sinatra (2.0.0)",
        "      rack (~> 2.0)",
        "",
        "PLATFORMS",
        "  ruby",
        "",
        "DEPENDENCIES",
        "  sinatra",
        ""));

    assertEquals(
        ImmutableSet.of(manifestEvidence(CoordinateType.GEM, "sinatra", "2.0.0", "Gemfile.lock", 12),
            manifestEvidence(CoordinateType.GEM, "rack", "2.0.1", "Gemfile.lock", 12)),
        scan(dir).getEvidence());
  }

  @Test
  public void jarGivesItsChecksumsAndBytecodeHash() throws Exception {
    final File dir = tmp.newFolder("jar");
    final File jar = new File(dir, "lib/dep.jar");
    // The jar sits in lib/, so the expected filename is the path relative to the project, built
    // with the platform separator.
    writeJarOfOneClass(jar);

    final CompFingerprint fingerprint = new CompFingerprint();
    try (InputStream in = new FileInputStream(jar)) {
      fingerprint.read(in);
    }
    // The checksums are taken over the exact bytes on disk, and the expected evidence has no
    // coordinates, only the two digests and the bytecode hash of the same file.
    final byte[] bytes = Files.readAllBytes(jar.toPath());
    final Evidence expected = new Evidence.Builder()
        .withFilename("lib" + File.separator + "dep.jar")
        .withSha1(DigestUtils.sha1Hex(bytes))
        .withSha2(DigestUtils.sha256Hex(bytes))
        .withBytecodeHash(new HashedCompFingerprint(fingerprint).hash())
        .build();

    assertEquals(ImmutableSet.of(expected), scan(dir).getEvidence());
  }

  @Test
  public void unsupportedBuildSystemIsLoggedAndGivesNoEvidence() throws Exception {
    final File dir = project("cmake", "CMakeLists.txt", "project(app C)\n");

    assertTrue(scan(dir).getEvidence().isEmpty());
    // The message is matched exactly, leading spaces and "!!" included; the whole log is the
    // failure text.
    assertTrue(logged.toString(), logged.contains("    !! CMake build system not currently supported"));
  }

  @Test
  public void malformedManifestFailsWithAPackageManagerError() throws Exception {
    final File dir = project("broken", "npm-shrinkwrap.json", "{ not json");

    // Input that is not valid JSON must surface as a PACKAGE_MANAGER error rather than as empty
    // evidence.
    assertEquals(CollectionErrorType.PACKAGE_MANAGER, scanError(dir).getExceptionType());
  }

  @Test
  public void gradleTasksSeparatedByRunsOfSpacesReachGradleWithoutEmptyNames() throws Exception {
    // gradle_tasks has a leading space and a double space. The fake gradlew exits 1 on any empty
    // argument and otherwise writes an empty graph list to the file named by
    // SRCCLR_GRAPH_LOCATION. So the scan succeeds with no evidence only when the tasks are split
    // without empty names.
    final File dir = project("gradle", "srcclr.yml", "gradle_tasks: \" projects  classes\"\n");
    final File gradlew = new File(dir, "gradlew");
    Files.write(gradlew.toPath(), ("#!/bin/sh\nfor a in \"$@\"; do [ -n \"$a\" ] || exit 1; done\n"
        + "echo '{\"graphs\":[]}' > \"$SRCCLR_GRAPH_LOCATION\"\n").getBytes(StandardCharsets.UTF_8));
    // The check fails if the script can't be made executable, since the scan could not run it
    // then.
    assertTrue(gradlew.setExecutable(true));

    assertTrue(scan(dir).getEvidence().isEmpty());
  }

  @Test
  public void directivesFileOverridesAttributesAndMustBeAMapOfValues() throws Exception {
    // no-mvn is never created, so custom_maven_exec names a missing program: the scan must fail as
    // SYSTEM and log that path.
    final File missingMaven = new File(tmp.getRoot(), "no-mvn");
    final File maven = project("maven", "pom.xml", "<project/>");
    Files.write(new File(maven, "srcclr.yml").toPath(),
        ("custom_maven_exec: " + missingMaven.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));

    assertEquals(CollectionErrorType.SYSTEM, scanError(maven).getExceptionType());
    assertTrue(logged.toString(), logged.toString().contains(missingMaven.getAbsolutePath()));

    // A YAML list instead of a map must fail as IO.
    final File list = project("list", "srcclr.yml", "- scope\n- compile\n");
    assertEquals(CollectionErrorType.IO, scanError(list).getExceptionType());

    // A key with no value must also fail as IO.
    final File empty = project("empty", "srcclr.yml", "scope:\n");
    assertEquals(CollectionErrorType.IO, scanError(empty).getExceptionType());
  }

  private File project(String name, String fileName, String contents) throws Exception {
    final File dir = tmp.newFolder(name);
    Files.write(new File(dir, fileName).toPath(), contents.getBytes(StandardCharsets.UTF_8));
    return dir;
  }

  /** Commits the folder, then scans it as the agent's scan does. */
  private CollectionResult scan(File dir) throws Exception {
    // The commit must come first, because getGitMetaData throws IOException for a folder that is
    // not a work tree; its result is not used.
    TestGit.initAndCommit(dir);
    GitUtils.getGitMetaData(dir, 30);
    return new ComponentEngineBuilder()
        .withLogStream(logStream)
        .withAttributes(ImmutableMap.<String, Object>of(
            ComponentEngineBuilder.API_BASE_URI, URI.create("http://127.0.0.1:9/")))
        .withProjectPath(dir)
        .build()
        .collect();
  }

  private CollectionException scanError(File dir) throws Exception {
    try {
      scan(dir);
    } catch (CollectionException e) {
      return e;
    }
    // fail throws, so the null return is never reached; it is there only so the method compiles.
    fail("the scan of " + dir + " succeeded");
    return null;
  }

  private static Evidence manifestEvidence(CoordinateType type, String name, String version,
                                           String file, Integer line) {
    // Only type, name and version are set, so every other coordinate field and each checksum stays
    // null in the expected evidence.
    return new Evidence.Builder()
        .withCoordinates(new Coordinates.Builder()
            .withCoordinateType(type).withCoordinate1(name).withVersion(version).build())
        .withFilename(file)
        .withLineNumber(line)
        .build();
  }

  /** Compiles one class for Java 8 and puts it in a jar. */
  private void writeJarOfOneClass(File jar) throws Exception {
    final File src = tmp.newFolder("src");
    final File source = new File(src, "Dep.java");
    Files.write(source.toPath(),
        "public class Dep { public int one() { return 1; } }".getBytes(StandardCharsets.UTF_8));
    // Null arguments make the compiler use the standard streams; it returns 0 on success, and
    // --release 8 fixes the class-file target.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "--release", "8", "-d", src.getAbsolutePath(), source.getAbsolutePath()));

    jar.getParentFile().mkdirs();
    // The jar holds only Dep.class at its root, with no manifest.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("Dep.class"));
      out.write(Files.readAllBytes(new File(src, "Dep.class").toPath()));
      out.closeEntry();
    }
  }
}
