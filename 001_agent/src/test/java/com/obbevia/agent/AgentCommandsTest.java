/*
 * Checks the verbs that run without a scan by starting the agent as a separate JVM through
 * AgentProcess.run, then asserting on its exit code, stdout, stderr, the files it writes and the
 * requests the platform received. A PlatformStandIn is started once for the class on a class-wide
 * folder holding copies of three sample data files. Each test gets a fresh folder holding a home
 * and an agent.yml of mode 600 that points at that platform, and SRCCLR_CONFIG names that file for
 * every run made through agent().
 */
package com.obbevia.agent;

import com.google.common.collect.ImmutableMap;
import com.obbevia.platform.PlatformStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The verbs that need no scan (--help, --version, config, activate, lookup), each run as its own
 * agent process against the platform stand-in on 127.0.0.1.
 */
public class AgentCommandsTest {

    /** The activation token of the stand-in's sample data. */
    private static final String ACTIVATION_TOKEN = "11111111-2222-3333-4444-555555555555";

    /**
     * Lives as long as the platform; the version test overwrites agent-releases.json here, and
     * later tests in the class see the new content.
     */
    @ClassRule
    public static final TemporaryFolder DATA = new TemporaryFolder();

    private static PlatformStandIn platform;

    /**
     * A new folder per test, so home and agent.yml never carry over between tests.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private File home;
    private Map<String, String> env;

    @BeforeClass
    public static void startPlatform() throws IOException {
        platform = AgentProcess.platform(DATA.getRoot(), "activation-tokens.txt", "agent-releases.json", "agent-tokens.txt");
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    @Before
    public void setUp() throws IOException {
        // run sets HOME and user.home to this folder, so activate writes .srcclr/agent.yml under
        // it.
        home = temp.newFolder("home");
        // The config starts with only the platform URLs; tests needing more rewrite it through
        // writeConfig.
        env = ImmutableMap.of("SRCCLR_CONFIG", writeConfig("").getAbsolutePath());
    }

    /**
     * The run's config file: the stand-in's URLs, then the extra lines.
     */
    private File writeConfig(String extra) throws IOException {
        // Always the same path, so a later writeConfig replaces the file SRCCLR_CONFIG already
        // names, and env needs no change.
        return AgentProcess.writeConfig(new File(temp.getRoot(), "agent.yml"), platform, extra);
    }

    private AgentProcess.Result agent(String... args) throws Exception {
        return AgentProcess.run(home, env, "", args);
    }

    @Test
    public void helpShowsTheUsageOfEveryVerb() throws Exception {
        final AgentProcess.Result r = agent("--help");
        assertEquals(r.toString(), 0, r.exitCode);
        // The usage text goes to stderr and must name each verb in this form.
        for (String verb : new String[] {"activate", "config", "list", "lookup", "scan", "server", "test"}) {
            assertTrue(verb + "\n" + r, r.err.contains("Command: \"" + verb + "\""));
        }
        assertTrue(r.toString(), r.err.contains("--list-libs"));
    }

    @Test
    public void versionPrintsTheVersionAndAnAlertForANewerRelease() throws Exception {
        // 9.9.9 is newer than the agent's 1.0.0, which the config listing also reports, so the
        // alert must appear.
        Files.write(new File(DATA.getRoot(), "agent-releases.json").toPath(),
            "[{\"version\": \"9.9.9\"}, {\"version\": \"1.0.0\"}]".getBytes(StandardCharsets.UTF_8));
        final AgentProcess.Result r = agent("--version");
        assertEquals(r.toString(), 0, r.exitCode);
        // stdout must hold only the version line.
        assertEquals(r.toString(), "Version: 1.0.0", r.out.trim());
        assertTrue(r.toString(), r.err.contains("UPDATE ALERT version \"9.9.9\" is released"));
    }

    @Test
    public void noVerbIsAnError() throws Exception {
        final AgentProcess.Result r = agent();
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("ERROR: Please specify a Command"));
    }

    @Test
    public void anUnknownVerbIsAnError() throws Exception {
        final AgentProcess.Result r = agent("frobnicate");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("Expected one of: "));
    }

    @Test
    public void configGetPrintsOneValue() throws Exception {
        final AgentProcess.Result r = agent("config", "--get", "apiUrl");
        assertEquals(r.toString(), 0, r.exitCode);
        assertEquals(r.toString(), platform.getApiUrl().toString(), r.out.trim());
    }

    @Test
    public void configFileGivenAsTheNextArgumentIsRead() throws Exception {
        // The empty map leaves SRCCLR_CONFIG cleared by run, so the URL can only come from the
        // file given after --config.
        final AgentProcess.Result r = AgentProcess.run(home, ImmutableMap.of(), "",
            "--config", env.get("SRCCLR_CONFIG"), "config", "--get", "apiUrl");
        assertEquals(r.toString(), 0, r.exitCode);
        assertEquals(r.toString(), platform.getApiUrl().toString(), r.out.trim());
    }

    @Test
    public void configListPrintsEveryKeyWithTheDefaults() throws Exception {
        final AgentProcess.Result r = agent("config", "--list");
        assertEquals(r.toString(), 0, r.exitCode);
        // Each entry ends in "\n", which keeps apiUrl from matching a longer key;
        // heartbeatIntervalMs is only checked for presence because its value is not pinned.
        assertTrue(r.toString(), r.out.contains("apiUrl=" + platform.getApiUrl() + "\n"));
        assertTrue(r.toString(), r.out.contains("engineAttributes={}\n"));
        assertTrue(r.toString(), r.out.contains("version=1.0.0\n"));
        assertTrue(r.toString(), r.out.contains("heartbeatIntervalMs="));
    }

    @Test
    public void configListTakesARegex() throws Exception {
        // The regex between slashes is matched against key names: exactly the three keys ending in
        // Url, in alphabetical order, with scmUrl empty because the config does not set it.
        final AgentProcess.Result r = agent("config", "--list=/Url$/");
        assertEquals(r.toString(), 0, r.exitCode);
        assertEquals(r.toString(), "apiUrl=" + platform.getApiUrl() + "\nscmUrl=\nwebSocketUrl="
            + platform.getWebSocketUrl() + "\n", r.out);
    }

    @Test
    public void configSetChangesTheValueOfThisRun() throws Exception {
        // --list=version prints only that key, showing the value --set gave this run.
        final AgentProcess.Result r = agent("config", "--set", "version=9.9.9", "--list=version");
        assertEquals(r.toString(), 0, r.exitCode);
        assertEquals(r.toString(), "version=9.9.9\n", r.out);
    }

    @Test
    public void aConfigFileOthersCanReadIsRefused() throws Exception {
        // Making the file readable by group and others must fail the run with exit 1.
        Files.setPosixFilePermissions(new File(env.get("SRCCLR_CONFIG")).toPath(),
            PosixFilePermissions.fromString("rw-r--r--"));
        final AgentProcess.Result r = agent("config", "--get", "apiUrl");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("Invalid permissions"));

        // --insecure skips the permission check; only the printed URL is asserted.
        final AgentProcess.Result insecure = agent("--insecure", "config", "--get", "apiUrl");
        assertEquals(insecure.toString(), platform.getApiUrl().toString(), insecure.out.trim());
    }

    @Test
    public void activateWritesAPrivateConfigTheNextCommandUses() throws Exception {
        // The token comes through SRCCLR_ACTIVATION, and stdin stays empty.
        final AgentProcess.Result r = AgentProcess.run(home,
            ImmutableMap.<String, String>builder().putAll(env).put("SRCCLR_ACTIVATION", ACTIVATION_TOKEN).build(),
            "", "activate");
        assertEquals(r.toString(), 0, r.exitCode);

        final File agentYml = new File(home, ".srcclr/agent.yml");
        // The written config must be readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(agentYml.toPath())));
        // Waits, with a limit of 5000, for an activate request whose body reports the activation
        // complete.
        assertNotNull("the activation was acknowledged", platform.awaitRequest(
            q -> q.path.equals("/agents/activation/activate") && q.body.contains("\"complete\":true"), 5000));

        final AgentProcess.Result next = agent("config", "--list=/^(agentAuthorization|scmType)$/");
        assertEquals(next.toString(), 0, next.exitCode);
        // The whole output must match: an agentAuthorization of 36 hex digits and dashes, then
        // scmType GIT.
        assertTrue(next.toString(), next.out.matches("agentAuthorization=[0-9a-f-]{36}\nscmType=GIT\n"));
    }

    @Test
    public void activateRefusesAnUnknownToken() throws Exception {
        // Here the token is read from stdin; an unknown one exits 1 and leaves no config behind.
        final AgentProcess.Result r = AgentProcess.run(home, env, "99999999-0000-0000-0000-000000000000\n", "activate");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("That token is not valid"));
        assertFalse(new File(home, ".srcclr/agent.yml").exists());
    }

    @Test
    public void activateRefusesABlankToken() throws Exception {
        // Whitespace-only input counts as no activation text.
        final AgentProcess.Result r = AgentProcess.run(home, env, "  \n", "activate");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("Did not receive any activation text"));
        assertFalse(new File(home, ".srcclr/agent.yml").exists());
    }

    @Test
    public void lookupStopsAtTheLicenceCheck() throws Exception {
        // Adds the sample data's agent token, so the run gets past authorization and reaches the
        // licence check, where plan OPEN is below the TRIAL that lookup requires.
        writeConfig("agentAuthorization: " + AgentProcess.AGENT_TOKEN + "\n");
        final AgentProcess.Result r = agent("lookup", "--json", "--type", "maven", "--coord1", "g",
            "--coord2", "a", "--version", "1");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("That feature requires at least a plan of TRIAL but yours is OPEN"));
    }
}
