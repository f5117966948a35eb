/*
 * Runs the agent as a separate process against one local platform server to check scans that drive
 * build tools (Maven, Gradle, pip, Bower, npm) and the test verb's Maven, Gradle and pip checks.
 * The Maven, Gradle and pip git repositories, the platform and the Gradle user home are made once
 * in the class's shared folder and read by every test. Each test gets a fresh home holding the
 * depy script and a config written by env. A test may reassign env before calling agent, which
 * always uses the current value. Upload checks count the platform's requests before a run so only
 * that run's requests are inspected.
 */
package com.obbevia.agent;

import com.google.common.collect.ImmutableMap;
import com.obbevia.platform.PlatformStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Scans that run build tools (Maven with the plugin stand-in, Gradle with the init script, the depy
 * stand-in for pip, bower, npm install) and the test verb's Maven, Gradle and pip checks, each run as
 * an agent process against the platform stand-in on 127.0.0.1. The Maven, Gradle and pip projects
 * are made once and shared; Gradle keeps its files in one folder of this class.
 */
public class BuildToolScansTest {

    private static final String APP_JAVA = "package demo;\n\n"
        + "import org.apache.commons.collections.functors.InvokerTransformer;\n\n"
        + "public class App {\n"
        + "    public static void main(String[] args) {\n"
        + "        new InvokerTransformer(\"toString\", null, null).transform(args);\n"
        + "    }\n"
        + "}\n";
    /** The chain from the project's code to the vulnerable method the stand-in lists. */
    private static final String JAVA_CHAIN = "    demo.App.main([Ljava/lang/String;):7 -> "
        + "org.apache.commons.collections.functors.InvokerTransformer.transform(Ljava/lang/Object;)\n";
    /**
     * Declares commons-collections 3.2.1, the library the scans must report, and targets Java 8 so
     * the project compiles with the toolchain on the path.
     */
    private static final String POM = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
        + "  <modelVersion>4.0.0</modelVersion>\n"
        + "  <groupId>demo</groupId><artifactId>demo</artifactId><version>1.0</version>\n"
        + "  <properties>\n"
        + "    <maven.compiler.source>8</maven.compiler.source><maven.compiler.target>8</maven.compiler.target>\n"
        // --install-first must not write into the local repository
        + "    <maven.install.skip>true</maven.install.skip>\n"
        + "  </properties>\n"
        + "  <dependencies>\n"
        + "    <dependency><groupId>commons-collections</groupId><artifactId>commons-collections</artifactId>"
        + "<version>3.2.1</version></dependency>\n"
        + "  </dependencies>\n"
        + "</project>\n";
    /**
     * Looks in the local Maven repository before Maven Central and uses the old compile
     * configuration for the same commons-collections 3.2.1 dependency as the POM.
     */
    private static final String BUILD_GRADLE = "apply plugin: 'java'\n"
        + "group = 'demo'\nversion = '1.0'\nsourceCompatibility = 1.8\ntargetCompatibility = 1.8\n"
        + "repositories {\n    mavenLocal()\n    mavenCentral()\n}\n"
        + "dependencies {\n    compile 'commons-collections:commons-collections:3.2.1'\n}\n";
    /** A reused Gradle daemon keeps the environment of its first build: no daemon. */
    private static final String GRADLEW = "#!/bin/sh\nexec gradle --no-daemon \"$@\"\n";

    /**
     * Lives for the whole class, so the projects, platform data and Gradle user home made in
     * startPlatformAndMakeProjects are shared by all tests.
     */
    @ClassRule
    public static final TemporaryFolder SHARED = new TemporaryFolder();

    /**
     * Set once in startPlatformAndMakeProjects and read by every test; tests only run scans on
     * these projects and do not edit them.
     */
    private static PlatformStandIn platform;
    private static File mavenProject;
    private static File gradleProject;
    private static File pipProject;
    private static File gradleUserHome;

    /**
     * A new folder per test: it holds that test's home, its agent.yml and any extra projects.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private File home;
    /**
     * Built by setUp through env(""); a test that needs other settings replaces it before calling
     * agent.
     */
    private Map<String, String> env;

    @BeforeClass
    public static void startPlatformAndMakeProjects() throws Exception {
        // Gives the platform its library, generation-version and agent-token data files in the
        // shared data folder.
        platform = AgentProcess.platform(SHARED.newFolder("data"), "libraries.json", "generation-versions.json",
            "agent-tokens.txt");

        // Passed as the home for the git commands that build the three repositories, kept apart
        // from the per-test homes.
        final File gitHome = SHARED.newFolder("git-home");
        mavenProject = AgentProcess.gitRepo(SHARED.newFolder("maven"), gitHome,
            "pom.xml", POM, "src/main/java/demo/App.java", APP_JAVA);
        gradleProject = AgentProcess.gitRepo(SHARED.newFolder("gradle"), gitHome,
            "gradlew", GRADLEW, "build.gradle", BUILD_GRADLE, "src/main/java/demo/App.java", APP_JAVA);
        pipProject = AgentProcess.gitRepo(SHARED.newFolder("pip"), gitHome,
            "requirements.txt", "PyYAML==3.12\n", "app.py", "import yaml\n\n\ndef read(text):\n    return yaml.load(text)\n");
        // One Gradle user home for all runs, so Gradle's caches carry over between tests instead
        // of starting empty each time.
        gradleUserHome = SHARED.newFolder("gradle-user-home");
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    /**
     * A home of its own for each run, holding the depy stand-in where the pip collector looks for
     * it (~/.srcclr/depy/depy-VERSION.py, with SRCCLR_DEPY_VERSION=VERSION), so nothing is downloaded.
     */
    @Before
    public void setUp() throws IOException {
        // The depy path and the SRCCLR_DEPY_VERSION value in env must both say 1.0.0, or the
        // collector would not find this copy.
        home = temp.newFolder("home");
        final File depy = new File(home, ".srcclr/depy/depy-1.0.0.py");
        // mkdirs returns false if the folders exist, so this also checks that the home is fresh.
        assertTrue(depy.getParentFile().mkdirs());
        // The relative path is resolved against the working directory the tests run from.
        Files.copy(Paths.get("../stubs/depy/depy.py"), depy.toPath());
        env = env("");
    }

    /**
     * Each call overwrites the same agent.yml in the test's temp root; extraConfig is appended
     * after the agent token line, e.g. engineAttributes for the Bower test.
     */
    private Map<String, String> env(String extraConfig) throws IOException {
        final File config = AgentProcess.writeConfig(new File(temp.getRoot(), "agent.yml"), platform,
            "agentAuthorization: " + AgentProcess.AGENT_TOKEN + "\n" + extraConfig);
        return ImmutableMap.of("SRCCLR_CONFIG", config.getAbsolutePath(),
            "SRCCLR_DEPY_VERSION", "1.0.0",
            "GRADLE_USER_HOME", gradleUserHome.getAbsolutePath());
    }

    /**
     * The empty string is passed as the run's input; home and env are read at call time, so
     * reassigning env first changes the next run.
     */
    private AgentProcess.Result agent(String... args) throws Exception {
        return AgentProcess.run(home, env, "", args);
    }

    @Test
    public void scanOfAMavenProjectFindsTheCallChainAndUploadsIt() throws Exception {
        // Requests made before this point belong to other tests, so bodies only looks at those
        // after this count.
        final int before = platform.getRequests().size();
        final AgentProcess.Result r = agent("scan", mavenProject.getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        // The whole Maven command line is matched, so any change to the flags the agent passes to
        // mvn fails this test.
        assertTrue(r.toString(), r.out.contains(
            "mvn compile -Dcheckstyle.skip=true -e -DskipTests -DskipITs -Dmaven.test.skip=true --fail-fast --nsu"
                + " --batch-mode -Denforcer.skip=true com.srcclr:srcclr-maven-plugin:1.0.0:scan -DheadlessOutputFile="));
        assertTrue(r.toString(), r.out.contains("Libraries found:          2\n"));
        assertTrue(r.toString(), r.out.contains(AgentProcess.VULNERABLE_COLLECTIONS));
        assertTrue(r.toString(), r.out.contains("Vulnerable methods called (call chains):\n  maven "
            + "commons-collections:commons-collections 3.2.1: org.apache.commons.collections.functors."
            + "InvokerTransformer.transform(Ljava/lang/Object;)\n" + JAVA_CHAIN));

        // Exactly one vulnerable-methods upload, carrying componentId 3 and the caller/callee pair
        // in slash-separated class names.
        final List<String> uploads = AgentProcess.bodies(platform, before, "/vulnerable-methods");
        assertEquals(uploads.toString(), 1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("\"componentId\":3,\"versions\":[{\"version\":\"3.2.1\""));
        assertTrue(uploads.get(0), uploads.get(0).contains("\"callChains\":[[{\"caller\":{\"className\":\"demo/App\","
            + "\"methodName\":\"main\",\"descriptor\":\"([Ljava/lang/String;)\"},\"callee\":{\"className\":"
            + "\"org/apache/commons/collections/functors/InvokerTransformer\",\"methodName\":\"transform\""));
    }

    @Test
    public void scanSkipCompileRunsOnlyThePlugin() throws Exception {
        final AgentProcess.Result r = agent("scan", "--skip-compile", mavenProject.getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains(
            "mvn com.srcclr:srcclr-maven-plugin:1.0.0:scan -DheadlessOutputFile="));
        // With --skip-compile no compile phase runs, so the compiler plugin never appears in the
        // output.
        assertFalse(r.toString(), r.out.contains("maven-compiler-plugin"));
        assertTrue(r.toString(), r.out.contains(AgentProcess.VULNERABLE_COLLECTIONS));
    }

    @Test
    public void scanInstallFirstRunsTheInstallPhase() throws Exception {
        final AgentProcess.Result r = agent("scan", "--install-first", mavenProject.getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("mvn install -Dcheckstyle.skip=true "));
        // The install plugin runs, but maven.install.skip in the POM keeps it from writing into
        // the local repository.
        assertTrue(r.toString(), r.out.contains("maven-install-plugin"));
        assertTrue(r.toString(), r.out.contains(JAVA_CHAIN));
    }

    @Test
    public void scanOfAGradleProjectFindsTheCallChain() throws Exception {
        final AgentProcess.Result r = agent("scan", gradleProject.getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        // Gradle is started through the project's gradlew wrapper with the agent's init script.
        assertTrue(r.toString(), r.out.contains("gradlew --init-script "));
        assertTrue(r.toString(), r.out.contains("Libraries found:          2\n"));
        assertTrue(r.toString(), r.out.contains(AgentProcess.VULNERABLE_COLLECTIONS));
        assertTrue(r.toString(), r.out.contains(JAVA_CHAIN));
    }

    @Test
    public void scanOfAPipProjectFindsThePythonCallAndUploadsIt() throws Exception {
        final int before = platform.getRequests().size();
        final AgentProcess.Result r = agent("scan", pipProject.getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("Libraries found:          2\n"));
        // The pip project's single requirement is reported with its vulnerability, then the Python
        // call chain from app.read to yaml.load.
        assertTrue(r.toString(), r.out.contains("  pypi PyYAML 3.12\n    #1004 Arbitrary code execution in yaml.load\n"));
        assertTrue(r.toString(), r.out.contains("  pypi PyYAML 3.12: yaml.load\n    app.read:5 -> yaml.load\n"));

        final List<String> uploads = AgentProcess.bodies(platform, before, "/vulnerable-methods");
        assertEquals(uploads.toString(), 1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("\"componentId\":4,"));
        assertTrue(uploads.get(0), uploads.get(0).contains("\"caller\":{\"className\":\"app\",\"methodName\":\"read\""));
    }

    @Test
    public void scanOfABowerProjectWithALocalDependency() throws Exception {
        // A local Bower package that the site project depends on by its folder path, so no
        // registry is needed.
        final File widget = temp.newFolder("widget");
        Files.write(new File(widget, "bower.json").toPath(), "{\"name\": \"widget\", \"version\": \"1.2.3\"}\n".getBytes());
        // home doubles as the git home for this per-test repository.
        final File project = AgentProcess.gitRepo(temp.newFolder("bower"), home,
            "bower.json", "{\"name\": \"site\", \"dependencies\": {\"widget\": \"" + widget.getPath() + "\"}}\n");
        // Bower runs only when the engine attribute "bower" is set.
        env = env("engineAttributes:\n  bower: true\n");
        final int before = platform.getRequests().size();

        final AgentProcess.Result r = agent("scan", project.getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("Scanning with Bower Native Collector\n"));
        assertTrue(r.toString(), r.out.contains("Libraries found:          1\n"));
        // Exactly one match request, with the local package reported by name and version and no
        // second coordinate.
        final List<String> matches = AgentProcess.bodies(platform, before, "/match");
        assertEquals(matches.toString(), 1, matches.size());
        assertTrue(matches.get(0), matches.get(0).contains("{\"coordinateType\":\"BOWER\",\"coordinate1\":\"widget\","
            + "\"coordinate2\":null,\"version\":\"1.2.3\""));
    }

    @Test
    public void scanOfAnNpmProjectWithoutShrinkwrapRunsNpmInstall() throws Exception {
        // The project at temp/npm refers to this sibling folder as file:../lodash.
        final File lib = temp.newFolder("lodash");
        Files.write(new File(lib, "package.json").toPath(), "{\"name\": \"lodash\", \"version\": \"4.17.4\"}\n".getBytes());
        // Without a shrinkwrap the agent runs npm install; the .npmrc turns off npm's audit and
        // funding steps.
        final File project = AgentProcess.gitRepo(temp.newFolder("npm"), home,
            "package.json", "{\"name\": \"site\", \"version\": \"1.0.0\", \"dependencies\": {\"lodash\": \"file:../lodash\"}}\n",
            ".npmrc", "audit=false\nfund=false\n");

        final AgentProcess.Result r = agent("scan", project.getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        // The closing bracket ends the command as the agent prints it.
        assertTrue(r.toString(), r.out.contains("npm install --save]\n"));
        assertTrue(r.toString(), r.out.contains("  npm lodash 4.17.4\n    #1001 Prototype pollution\n"));
    }

    @Test
    public void testMavenGradlePipPassEveryStepOnTheSampleRepositories() throws Exception {
        // git's own setting points the URLs the test verb names at the shared projects
        for (String[] sample : new String[][] {{"test-java-maven", mavenProject.getPath()},
            {"test-java-gradle", gradleProject.getPath()}, {"test-python-pip", pipProject.getPath()}}) {
            AgentProcess.git(home, home, "config", "--global", "url." + sample[1] + ".insteadOf",
                "https://git.example/sample-org/" + sample[0] + ".git");
        }
        // the clone root is under java.io.tmpdir: keep the clones in this test's folder
        env = ImmutableMap.<String, String>builder().putAll(env)
            .put("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + temp.newFolder("tmp").getAbsolutePath()).build();

        // Checks that every step passed for each of the three project kinds.
        AgentProcess.assertTestStepsPassed(agent("test", "--maven", "--gradle", "--pip"), "2", "MAVEN", "GRADLE", "PIP");
    }
}
