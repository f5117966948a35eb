/*
 * Runs a Gradle build that writes the project's dependency graph to a file. The build uses the
 * project's wrapper script, or the script named by the GRADLE_LOCATION attribute, together with an
 * init script copied from a classpath resource. The graph file path and the dependency scope reach
 * the child process through environment variables, and the parent class reads the JSON the build
 * leaves behind. getGradlew resolves the executable the same way for supports, systemIsReady and
 * makeGraphBuildingProcess. makeGraphBuildingProcess checks the executable, writes the init
 * script, assembles the command and then starts the process.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collector that uses a custom Gradle init script to extract the dependency graph
 * from a project using a local build.
 */
public class GradleNativeCollector extends JsonComponentGraphNativeCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(GradleNativeCollector.class);
    private static final String GRADLEW = "gradlew";
    /**
     * A fixed-size list that gradleTasks returns directly to callers; makeGraphBuildingProcess
     * copies it with addAll, so it is never resized.
     */
    private static final List<String> DEFAULT_TASKS = Arrays.asList("projects", "classes");
    private static final String DEFAULT_SCOPE = "compile";
    /**
     * The child process receives these two environment variables: the absolute graph file path and
     * the chosen scope.
     */
    private static final String GRAPH_LOCATION_ENV_VAR = "SRCCLR_GRAPH_LOCATION";
    private static final String SCOPE_ENV_VAR = "SRCCLR_SCOPE";

    /**
     * Picks the Gradle tasks from the GRADLE_TASKS attribute. A blank string, a missing
     * key or any other type falls back to "projects classes". A list is returned as is, with no
     * check on its element types.
     */
    @SuppressWarnings({"unchecked"})
    static Collection<String> gradleTasks(Map<String, Object> attributes) {
        // Tasks may be given as a whitespace-separated string or as a list
        Object gradleTasks = attributes.get("GRADLE_TASKS");
        if (gradleTasks instanceof String) {
            String gradleTask = ((String) gradleTasks).trim();
            if (Strings.isNullOrEmpty(gradleTask)) {
                return DEFAULT_TASKS;
            }
            // Splits on runs of whitespace, so " clean  build" yields "clean" and "build".
            return Arrays.asList(gradleTask.split("\\s+"));
        } else if (gradleTasks instanceof List) {
            return (List<String>) gradleTasks;
        } else {
            // A missing key also lands here, because instanceof is false for null, so an absent
            // GRADLE_TASKS logs both warnings before falling back.
            LOGGER.warn("GRADLE_TASKS is neither a string or a list: {}", gradleTasks);
            LOGGER.warn("Running default tasks: {}", DEFAULT_TASKS);
            return DEFAULT_TASKS;
        }
    }

    /**
     * Reads SCOPE as a String, so a value of another type throws ClassCastException. Unlike
     * GRADLE_TASKS the value is not trimmed: null or "" gives "compile", but "  " is returned
     * unchanged.
     */
    static String scope(Map<String, Object> attributes) {
        String scope = (String) attributes.get("SCOPE");
        if (Strings.isNullOrEmpty(scope)) {
            return DEFAULT_SCOPE;
        }
        return scope;
    }

    //XXX Shouldn't this take two arguments, including the root?
    public GradleNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        // "Gradle" is the builder name in the parent's error messages, e.g. "Couldn't execute
        // Gradle: ..." or "Gradle compilation failed".
        super(logStream, "Gradle", attributes);
    }

    @Override
    public String getName() {
        return "Gradle Native Collector";
    }

    @Override
    public boolean supports(File projectPath) {
        // When GRADLE_LOCATION is set, the existence check is on that path rather than on gradlew;
        // a build.gradle found through CollectorUtils is enough on its own.
        return Files.exists(getGradlew(projectPath.toPath(), attributes))
                || CollectorUtils.fileExistsWithinFolder(projectPath, "build.gradle");
    }

    @Override
    public boolean systemIsReady(File projectDir) {
        String gradlewURL = "https://docs.gradle.org/current/userguide/gradle_wrapper.html";

        Path gradlew = getGradlew(projectDir.toPath(), attributes);
        // The message names the absolute executable path and project folder, and
        // ensureExistsAndExecutable uses it when the check fails.
        String flavorText = String.format(
                "Please run%n"
                        + "  srcclr test --gradle%n"
                        + "to confirm your system can build and scan Gradle projects%n%n"
                        + "PLEASE NOTE: srcclr currently requires that \"%s\" exist (and is executable)%n"
                        + "in the \"%s\" folder. See %s for more information.",
                gradlew.toAbsolutePath(),
                projectDir.getAbsolutePath(),
                gradlewURL
        );

        try {
            CollectorUtils.ensureExistsAndExecutable(gradlew.toFile(), flavorText);

            return true;
        } catch (CollectionException e) {
            // A failed check is logged as a fatal engine-configuration issue and turned into false
            // instead of propagating the exception.
            logStream.logFatal(
                "com.srcclr.engineconfig.issue",
                Stage.ENGINE_CONFIGURATION,
                String.format(
                    "%n%s",
                    e.getMessage()
                ),
                ""
            );

            return false;
        }
    }

    private File generateInitScript() throws IOException, CollectionException {
        String initScriptContents;
        try (InputStream is = GradleNativeCollector.class.getResourceAsStream("/srcclrgraph.gradle")) {
            initScriptContents = IOUtils.toString(is, Charsets.UTF_8);
        }

        // Each call creates a new temp file that is removed only when the JVM exits, not after the
        // build finishes.
        File scriptFile = File.createTempFile("init-", ".gradle");
        scriptFile.deleteOnExit();
        try (OutputStream os = new FileOutputStream(scriptFile)) {
            IOUtils.write(initScriptContents, os, Charsets.UTF_8);
        }

        return scriptFile;
    }

    @Override
    @SuppressWarnings({"PMD.PrematureDeclaration", "PMD.AvoidReassigningLoopVariables"})
    protected Process makeGraphBuildingProcess(File projectRoot, File graphFile) throws CollectionException, IOException {
        Path gradlew = getGradlew(projectRoot.toPath(), attributes);
        // An empty message is enough here because the exception propagates to collect, which
        // reports it.
        CollectorUtils.ensureExistsAndExecutable(gradlew.toFile(), "");

        File initScript;
        try {
            // An I/O failure while writing the script is rethrown as an IO-type
            // CollectionException with the original as its cause.
            initScript = generateInitScript();
        } catch (IOException ex) {
            throw new CollectionException(
                    CollectionErrorType.IO,
                    "Couldn't create temporary init script: " + ex.getMessage()
            ).initCause(ex);
        }

        List<String> commands = new ArrayList<>();
        // toRealPath resolves symbolic links and throws IOException if the file is missing.
        commands.add(gradlew.toRealPath().toString());
        // -p is added only for a custom location; in the default case the project is taken from
        // the working directory set below.
        if (attributes.containsKey("GRADLE_LOCATION")) {
            commands.add("-p");
            commands.add(projectRoot.getAbsolutePath());
        }
        commands.add("--init-script");
        commands.add(initScript.toString());
        // With no attributes the command is "<real path of gradlew> --init-script
        // /tmp/init-123.gradle projects classes".
        commands.addAll(gradleTasks(attributes));

        ProcessBuilder pb = new ProcessBuilder();
        pb.environment().put(GRAPH_LOCATION_ENV_VAR, graphFile.getAbsolutePath());
        pb.environment().put(SCOPE_ENV_VAR, scope(attributes));
        pb.directory(projectRoot);
        // Merging stderr into stdout leaves all build output on the single input stream that the
        // parent reads.
        pb.redirectErrorStream(true);
        pb.command(commands);

        Utils.logExecutable("Gradle Graph Building", commands, LOGGER, logStream);

        return pb.start();
    }

    /**
     * Path.resolve joins a relative GRADLE_LOCATION to the root, so root /p and "tools/gw" give
     * /p/tools/gw, while an absolute location replaces the root. The default path is returned
     * relative to the root as given and is not made absolute.
     */
    static Path getGradlew(Path projectRoot, Map<String, Object> attributes) {
        String gradleLocation = (String) attributes.get("GRADLE_LOCATION");
        boolean gradleLocationIsDefined = (gradleLocation != null);
        if (gradleLocationIsDefined) {
            return projectRoot.resolve(gradleLocation).toAbsolutePath();
        }

        return projectRoot.resolve(GRADLEW);
    }
}
