/*
 * Configures a scan of one project folder and returns a NativeLocalEngine holding the build-system
 * collectors that apply to it. Callers set a project path, attributes and an optional log stream,
 * then call build. It checks the folder, merges options from a srcclr.yml file inside it, keeps
 * the collectors whose supports check accepts the folder, and asks each of them whether the system
 * is ready. Every failure is reported as a CollectionException whose error type separates system,
 * IO and package manager problems.
 */
package com.obbevia.engine.component;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.obbevia.api.data.evidence.BuildType;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.NoopLogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.collectors.AntNativeCollector;
import com.obbevia.engine.component.collectors.AutotoolsNativeCollector;
import com.obbevia.engine.component.collectors.BoostBuildNativeCollector;
import com.obbevia.engine.component.collectors.BootNativeCollector;
import com.obbevia.engine.component.collectors.BowerNativeCollector;
import com.obbevia.engine.component.collectors.BuckNativeCollector;
import com.obbevia.engine.component.collectors.BuildrNativeCollector;
import com.obbevia.engine.component.collectors.CMakeNativeCollector;
import com.obbevia.engine.component.collectors.GYPNativeCollector;
import com.obbevia.engine.component.collectors.GemNativeCollector;
import com.obbevia.engine.component.collectors.GradleNativeCollector;
import com.obbevia.engine.component.collectors.JarNativeCollector;
import com.obbevia.engine.component.collectors.LeiningenNativeCollector;
import com.obbevia.engine.component.collectors.MSBuildNativeCollector;
import com.obbevia.engine.component.collectors.MakefileNativeCollector;
import com.obbevia.engine.component.collectors.MavenNativeCollector;
import com.obbevia.engine.component.collectors.NAntNativeCollector;
import com.obbevia.engine.component.collectors.NPMNativeCollector;
import com.obbevia.engine.component.collectors.NativeCollector;
import com.obbevia.engine.component.collectors.PIPNativeCollector;
import com.obbevia.engine.component.collectors.PantsNativeCollector;
import com.obbevia.engine.component.collectors.QMakeNativeCollector;
import com.obbevia.engine.component.collectors.RakeNativeCollector;
import com.obbevia.engine.component.collectors.SConsNativeCollector;
import com.obbevia.engine.component.collectors.SbtNativeCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class ComponentEngineBuilder {
  /**
   * Upper-case attribute keys; build upper-cases directive keys from the YAML file, so that, for
   * example, a compile_first entry there lands under COMPILE_FIRST.
   */
  public final static String COMPILE_FIRST = "COMPILE_FIRST";
  public final static String INSTALL_FIRST = "INSTALL_FIRST";
  public final static String FORCE_BUNDLE_INSTALL = "FORCE_BUNDLE_INSTALL";
  public final static String CUSTOM_MAVEN_COMMAND = "CUSTOM_MAVEN_COMMAND";
  public final static String CUSTOM_MAVEN_EXEC = "CUSTOM_MAVEN_EXEC";
  public final static String CLONE_DEPTH = "CLONE_DEPTH";
  public final static String PIP_REQUIREMENTS_FILE = "PIP_REQUIREMENTS_FILE";
  public final static String SYSTEM_SITE_PACKAGES = "SYSTEM_SITE_PACKAGES";
  public final static String USE_SYSTEM_PIP = "USE_SYSTEM_PIP";
  public final static String API_BASE_URI = "API_BASE_URI";
  public final static String GRADLE_LOCATION = "GRADLE_LOCATION";
  public final static String GRADLE_TASKS = "GRADLE_TASKS";
  public final static String SCOPE = "SCOPE";

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ComponentEngineBuilder.class.getName());

  /** Default value for maxPaths */
  private static final int DEFAULT_MAX_PATHS = 5;

  /**
   * Creates one instance of each known collector, all sharing the log stream and one immutable
   * snapshot of the attributes, then keeps only those whose supports check accepts the project
   * path. Because the snapshot is taken here, attributes added after this call never reach the
   * collectors, so build calls it only after the directives have been merged.
   */
  private ImmutableSet<NativeCollector> resolveNativeCollectors() {
    ImmutableMap<String, Object> attr = ImmutableMap.copyOf(attributes);

    Set<NativeCollector> defaultCollectors = Sets.newHashSet(
        new AntNativeCollector(logStream, attr),
        new MavenNativeCollector(logStream, attr),
        new GradleNativeCollector(logStream, attr),
        new JarNativeCollector(logStream, attr),
        new AutotoolsNativeCollector(logStream, attr),
        new BoostBuildNativeCollector(logStream, attr),
        new BootNativeCollector(logStream, attr),
        new BowerNativeCollector(logStream, attr),
        new BuckNativeCollector(logStream, attr),
        new BuildrNativeCollector(logStream, attr),
        new CMakeNativeCollector(logStream, attr),
        new GYPNativeCollector(logStream, attr),
        new GemNativeCollector(logStream, attr),
        new LeiningenNativeCollector(logStream, attr),
        new MSBuildNativeCollector(logStream, attr),
        new MakefileNativeCollector(logStream, attr),
        new NAntNativeCollector(logStream, attr),
        new NPMNativeCollector(logStream, attr),
        new PIPNativeCollector(logStream, attr),
        new PantsNativeCollector(logStream, attr),
        new QMakeNativeCollector(logStream, attr),
        new RakeNativeCollector(logStream, attr),
        new SConsNativeCollector(logStream, attr),
        new SbtNativeCollector(logStream, attr)
    );

    // Removal goes through the iterator because removing from the set inside a for-each loop would
    // throw ConcurrentModificationException.
    Iterator<NativeCollector> iter = defaultCollectors.iterator();
    while (iter.hasNext()) {
      NativeCollector nc = iter.next();
      if (!nc.supports(projectPath)) {
        iter.remove();
      }
    }

    return ImmutableSet.copyOf(defaultCollectors);
  }

  private static final String DIRECTIVES_FILE = "srcclr.yml";

  /**
   * Defaults to a no-op stream, so build and the engine can log without a null check when no
   * stream is given.
   */
  private LogStream logStream = new NoopLogStream();

  private File projectPath;

  /**
   * Only ever added to: withAttributes and the directive merge in build put entries in, and a
   * later value for the same key replaces the earlier one.
   */
  private Map<String, Object> attributes = new HashMap<>();

  private int maxPaths = DEFAULT_MAX_PATHS;

  public ComponentEngineBuilder withLogStream(LogStream logStream) {
    this.logStream = logStream;
    return this;
  }

  @Deprecated
  public ComponentEngineBuilder withLanguageType(@Nullable LanguageType languageType) {
    return this;
  }

  @Deprecated
  public ComponentEngineBuilder withLanguageTypes(List<LanguageType> languageTypes) {
    return this;
  }

  @Deprecated
  public ComponentEngineBuilder withBuildType(BuildType buildType) {
    return this;
  }

  public ComponentEngineBuilder withProjectPath(String projectPath) {
    this.projectPath = new File(projectPath);
    return this;
  }

  public ComponentEngineBuilder withProjectPath(File projectPath) {
    this.projectPath = projectPath;
    return this;
  }

  public ComponentEngineBuilder withMaxPaths(int maxPaths) {
    this.maxPaths = maxPaths;
    return this;
  }

  /**
   * Copies the entries, so later changes to the caller's map have no effect; keys are stored as
   * given, with no upper-casing.
   */
  public ComponentEngineBuilder withAttributes(Map<String, Object> attributes) {
    this.attributes.putAll(attributes);
    return this;
  }

  /**
   * Must follow withProjectPath, because the path is dereferenced when it is checked. Returns an
   * engine only when the folder is readable, the directives parse, at least one collector applies,
   * and every applying collector reports the system ready.
   */
  public ComponentEngine build() throws CollectionException {
    final String logMessage = String.format("Configuring engine for scan on %s", projectPath);
    logStream.log("com.srcclr.engineconfig.start", Stage.ENGINE_CONFIGURATION, logMessage);
    LOGGER.info(logMessage);

    final File projectFolder = projectPath;
    // The path must be both a directory and readable; a missing path or a plain file fails here
    // with a SYSTEM error before any directive is read.
    if (!(projectFolder.isDirectory() && projectFolder.canRead())) {
      String fatalMessage = String.format(
          "Project path %s is invalid.  Please make sure it is a directory that is readable.",
          projectPath);
      LOGGER.warn(fatalMessage);
      throw new CollectionException(CollectionErrorType.SYSTEM, fatalMessage);
    }

    Map<String, Object> directives = Collections.emptyMap();
    try {
      File directivesFile = new File(projectFolder, DIRECTIVES_FILE);
      // The directives file is optional; without it the directives stay an empty map and the
      // attributes are left unchanged.
      if (directivesFile.exists()) {
        directives = Directives.parseDirectives(new FileInputStream(directivesFile));
      }
    } catch (IOException | RuntimeException e) {
      String fatalMessage = String.format(
          "Couldn't parse %s.  Please make sure it's readable and is valid YAML.",
          DIRECTIVES_FILE);
      LOGGER.warn(fatalMessage, e);
      throw new CollectionException(CollectionErrorType.IO, fatalMessage);
    }

    Map<String, Object> uppercased = new HashMap<>();
    for (Map.Entry<String, Object> entry : directives.entrySet()) {
      // A key written with no value, such as a bare "scope:" line, loads as null and is rejected
      // rather than stored.
      if (entry.getValue() == null) {
        throw new CollectionException(CollectionErrorType.IO,
            String.format("The directive %s in %s has no value.", entry.getKey(), DIRECTIVES_FILE));
      }
      uppercased.put(entry.getKey().toUpperCase(), entry.getValue());
    }
    // Directive values overwrite attributes given earlier under the same upper-cased key, so the
    // file takes precedence over the caller.
    withAttributes(uppercased);

    final ImmutableSet<NativeCollector> collectors = resolveNativeCollectors();

    // An empty set means no collector's supports check accepted the folder.
    if (collectors.isEmpty()) {
      throw new CollectionException(
          CollectionErrorType.PACKAGE_MANAGER,
          "No valid build system files found for this repository.\n"
              + "Please verify this repo contains a supported build type."
      );
    }

    // The loop does not stop at the first failure, so every collector's readiness check runs
    // before the single SYSTEM error is thrown.
    boolean ok = true;
    for (NativeCollector collector : collectors) {
      if (!collector.systemIsReady(projectFolder)) {
        ok = false;
      }
    }
    if (!ok) {
      logStream.log("com.srcclr.engineconfig.end", Stage.ENGINE_CONFIGURATION, "Error while configuring engine");
      throw new CollectionException(CollectionErrorType.SYSTEM, "System not ready for build");
    }

    final NativeLocalEngine engine = new NativeLocalEngine(projectPath, collectors, logStream, maxPaths);
    logStream.log("com.srcclr.engineconfig.end", Stage.ENGINE_CONFIGURATION, "Done configuring engine");

    return engine;
  }


}
