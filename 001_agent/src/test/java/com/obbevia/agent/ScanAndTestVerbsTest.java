/*
 * Runs the agent's scan and test verbs as separate processes against one local platform, on git
 * repositories made in a per-test folder. setUp gives each test a new home, a config with the
 * agent token and a java.io.tmpdir inside the test folder so clones stay there. scanSampleProject
 * makes a project with a Gemfile.lock and an npm shrinkwrap, scans it and keeps the /match request
 * bodies that run sent. The platform's data folder is shared by the class, so the jar test's edit
 * to libraries.json stays in place for tests run after it.
 */
package com.obbevia.agent;

import com.google.common.collect.ImmutableMap;
import com.obbevia.platform.PlatformStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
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
 * The scan and test verbs, each run as its own agent process against the platform stand-in on
 * 127.0.0.1, on git repositories made in a temp folder.
 */
public class ScanAndTestVerbsTest {

    /**
     * A lock file with one gem, rack 1.6.4, the library the scans must report.
     */
    private static final String GEMFILE_LOCK = "GEM\n  remote: https://rubygems.org/\n  specs:\n    rack (1.6.4)\n\n"
        + "PLATFORMS\n  ruby\n\nDEPENDENCIES\n  rack (= 1.6.4)\n";
    /**
     * A shrinkwrap with one dependency, lodash 4.17.4.
     */
    private static final String SHRINKWRAP = "{\"name\": \"sample\", \"version\": \"1.0.0\", \"lockfileVersion\": 1,"
        + " \"dependencies\": {\"lodash\": {\"version\": \"4.17.4\"}}}";

    /**
     * Its root is the platform's data folder, so edits made there reach the running platform.
     */
    @ClassRule
    public static final TemporaryFolder DATA = new TemporaryFolder();

    private static PlatformStandIn platform;

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private File home;
    private File tmp;
    private Map<String, String> env;
    private File project;
    private List<String> matches;

    @BeforeClass
    public static void startPlatform() throws IOException {
        platform = AgentProcess.platform(DATA.getRoot(), "libraries.json", "agent-tokens.txt");
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    @Before
    public void setUp() throws IOException {
        home = temp.newFolder("home");
        tmp = temp.newFolder("tmp");
        final File config = AgentProcess.writeConfig(new File(temp.getRoot(), "agent.yml"), platform,
            "agentAuthorization: " + AgentProcess.AGENT_TOKEN + "\n");
        // the clone root is under java.io.tmpdir: keep the clones in this test's folder
        env = ImmutableMap.of("SRCCLR_CONFIG", config.getAbsolutePath(),
            "JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + tmp.getAbsolutePath());
    }

    /**
     * Uses the env field at call time, so tests that replace env change only their own later runs.
     */
    private AgentProcess.Result agent(String... args) throws Exception {
        return AgentProcess.run(home, env, "", args);
    }

    /** A git repository with one commit of the given files (name, text, name, text ...). */
    private File gitRepo(File dir, String... files) throws Exception {
        // mkdirs returns false if the folder exists, so each folder can be made into a repository
        // only once per test.
        assertTrue(dir.mkdirs());
        return AgentProcess.gitRepo(dir, home, files);
    }

    private void git(File dir, String... args) throws Exception {
        AgentProcess.git(dir, home, args);
    }

    /**
     * Always the same folder, so at most one sample project can be made per test.
     */
    private File sampleProject() throws Exception {
        return gitRepo(new File(temp.getRoot(), "project"), "Gemfile.lock", GEMFILE_LOCK, "npm-shrinkwrap.json", SHRINKWRAP);
    }

    /**
     * Runs {@code scan <options> <a sample project>}; keeps the project in {@link #project} and the
     * bodies of the /match requests the run sent in {@link #matches}.
     */
    private AgentProcess.Result scanSampleProject(String... options) throws Exception {
        project = sampleProject();
        // Requests sent before this point are not counted among this run's /match bodies.
        final int before = platform.getRequests().size();
        final List<String> args = new ArrayList<>(Arrays.asList("scan"));
        args.addAll(Arrays.asList(options));
        args.add(project.getPath());
        final AgentProcess.Result r = agent(args.toArray(new String[0]));
        matches = AgentProcess.bodies(platform, before, "/match");
        return r;
    }

    @Test
    public void scanShowsTheLibrariesAndTheirVulnerabilities() throws Exception {
        final AgentProcess.Result r = scanSampleProject();
        assertEquals(r.toString(), 0, r.exitCode);
        // The scanned path is printed as given on the command line.
        assertTrue(r.toString(), r.out.contains("Scanned:                  " + project.getPath() + "\n"));
        assertTrue(r.toString(), r.out.contains("Libraries found:          2\n"));
        assertTrue(r.toString(), r.out.contains("  npm lodash 4.17.4\n    #1001 Prototype pollution\n"));
        assertTrue(r.toString(), r.out.contains("  gem rack 1.6.4\n    #1002 Denial of service in multipart parsing\n"));
        assertTrue(r.toString(), r.out.contains("Full report details:      " + platform.getApiUrl() + "scans/"));

        // Both libraries go to the platform in one /match request, which also names the
        // Gemfile.lock they came from.
        assertEquals(matches.toString(), 1, matches.size());
        assertTrue(matches.get(0), matches.get(0).contains("\"persist\":true"));
        assertTrue(matches.get(0), matches.get(0).contains(
            "\"coordinateType\":\"NPM\",\"coordinate1\":\"lodash\",\"coordinate2\":null,\"version\":\"4.17.4\""));
        assertTrue(matches.get(0), matches.get(0).contains("\"filename\":\"Gemfile.lock\""));
    }

    @Test
    public void scanOfAFolderThatIsNoGitRepositoryOrIsMissingFails() throws Exception {
        // A plain folder, not a git repository, holding a lock file.
        final File folder = temp.newFolder("plain");
        Files.write(new File(folder, "Gemfile.lock").toPath(), GEMFILE_LOCK.getBytes(StandardCharsets.UTF_8));
        final AgentProcess.Result r = agent("scan", folder.getPath());
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("Unable to collect Git metadata\nObbeVia only supports git repos"));

        // A path that does not exist fails earlier, with a different message.
        final AgentProcess.Result missing = agent("scan", new File(folder, "missing").getPath());
        assertEquals(missing.toString(), 1, missing.exitCode);
        assertTrue(missing.toString(), missing.err.contains("Unable to perform scan"));
    }

    @Test
    public void scanMatchesAJarByItsSha1() throws Exception {
        final File jar = new File(temp.getRoot(), "jars/lib/commons-collections-3.2.1.jar");
        assertTrue(jar.getParentFile().mkdirs());
        // A jar with a single small entry; only its SHA-1 matters for the match.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("sample.txt"));
            out.write("sample".getBytes(StandardCharsets.UTF_8));
        }
        // this class's copy of libraries.json lists the jar as commons-collections 3.2.1
        final Path libraries = DATA.getRoot().toPath().resolve("libraries.json");
        // The listed hash is replaced by the SHA-1 of the jar just written, so the platform
        // matches this file.
        final String json = new String(Files.readAllBytes(libraries), StandardCharsets.UTF_8)
            .replace("761ea405b9b37ced573d2df0d1e3a4e0f9edc668", DigestUtils.sha1Hex(Files.readAllBytes(jar.toPath())));
        Files.write(libraries, json.getBytes(StandardCharsets.UTF_8));

        // The jars folder already exists from mkdirs above, so AgentProcess.gitRepo is called
        // directly instead of the local helper, which asserts it made the folder.
        final AgentProcess.Result r = agent("scan", AgentProcess.gitRepo(new File(temp.getRoot(), "jars"), home).getPath());
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("\nVulnerable libraries:\n" + AgentProcess.VULNERABLE_COLLECTIONS));
    }

    @Test
    public void scanNoUploadMatchesWithoutPersisting() throws Exception {
        // With --no-upload the match still happens but with persist false, and no report link is
        // printed.
        final AgentProcess.Result r = scanSampleProject("--no-upload");
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("#1001 Prototype pollution"));
        assertFalse(r.toString(), r.out.contains("Full report details"));
        assertEquals(matches.toString(), 1, matches.size());
        assertTrue(matches.get(0), matches.get(0).contains("\"persist\":false"));
    }

    @Test
    public void scanListLibsListsTheLibrariesWithoutMatching() throws Exception {
        final AgentProcess.Result r = scanSampleProject("--list-libs");
        assertEquals(r.toString(), 0, r.exitCode);
        // Libraries are listed after evidence collection, gem before npm, and nothing is sent to
        // /match.
        assertTrue(r.toString(), r.out.endsWith("Evidence collection completed.\ngem rack 1.6.4\nnpm lodash 4.17.4\n"));
        assertEquals(matches.toString(), 0, matches.size());
    }

    @Test
    public void scanUrlClonesTheRepositoryAndDeletesTheClone() throws Exception {
        // A file: URI, so the clone needs no server.
        final String url = sampleProject().toPath().toUri().toString();
        final AgentProcess.Result r = agent("scan", "--url", url);
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("Cloning " + url + " into " + tmp.getPath()));
        assertTrue(r.toString(), r.out.contains("Scanned:                  " + url + "\n"));
        assertTrue(r.toString(), r.out.contains("#1002 Denial of service in multipart parsing"));
        // The clones folder under the test's tmpdir is empty after the run, so the clone was
        // deleted.
        assertEquals(0, new File(tmp, "srcclr/clones").list().length);
    }

    @Test
    public void scanJsonStopsAtTheLicenceCheck() throws Exception {
        // --json stops at the plan check with exit code 1, before any match request.
        final AgentProcess.Result r = scanSampleProject("--json");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("That feature requires at least a plan of TRIAL but yours is OPEN"));
        assertEquals(matches.toString(), 0, matches.size());
    }

    @Test
    public void testNpmGemPassesEveryStepOnTheSampleRepositories() throws Exception {
        // Repository folders named like the URLs the test verb clones, with the .git suffix.
        final File samples = new File(temp.getRoot(), "samples");
        gitRepo(new File(samples, "test-js-npm.git"), "npm-shrinkwrap.json", SHRINKWRAP);
        gitRepo(new File(samples, "test-ruby-gem.git"), "Gemfile.lock", GEMFILE_LOCK);
        // git's own setting points the URLs the test verb names at the local repositories
        git(home, "config", "--global", "url." + samples.toPath().toUri() + ".insteadOf", "https://git.example/sample-org/");

        // Checks that every step passed for both project kinds.
        AgentProcess.assertTestStepsPassed(agent("test", "--npm", "--gem"), "1", "NPM", "GEM");
    }

    @Test
    public void testMavenWithoutMvnFailsAtPrerequisites() throws Exception {
        // A PATH folder holding only links to java and git, so mvn cannot be found.
        final File bin = temp.newFolder("bin");
        Files.createSymbolicLink(new File(bin, "java").toPath(), Paths.get(System.getProperty("java.home"), "bin/java"));
        // Links the first executable git on the PATH; the exists check stops later ones from
        // linking again.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "git").canExecute() && !new File(bin, "git").exists()) {
                Files.createSymbolicLink(new File(bin, "git").toPath(), Paths.get(dir, "git"));
            }
        }
        // PATH is replaced, not extended, for this run only.
        env = ImmutableMap.<String, String>builder().putAll(env).put("PATH", bin.getAbsolutePath()).build();
        final AgentProcess.Result r = agent("test", "--maven");
        // A failed prerequisite still exits with 0; the failure shows in the output and no clone
        // step runs.
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.out.contains("Maven:    not found\n"));
        assertTrue(r.toString(), r.out.contains("Prerequisites:  FAILED\n"));
        assertTrue(r.toString(), r.out.contains("Maven (\"mvn\") is required but was not found on the PATH"));
        assertFalse(r.toString(), r.out.contains("Clone:"));
    }
}
