/*
 * Runs the agent's list verb against the local platform's SCM APIs, which serve the repositories
 * listed in scm.json. The list helper writes a config whose scmUrl points at the platform, adds
 * the caller's SCM settings and flags, and runs the agent in a new home. The tests compare the
 * exact output for both SCM types and each only-* flag, and check the errors for both flags
 * together and for a rejected token.
 */
package com.obbevia.agent;

import com.google.common.collect.ImmutableMap;
import com.obbevia.platform.PlatformStandIn;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code list} against the platform stand-in's GitHub Enterprise and Bitbucket Server APIs, which
 * serve the repositories of its sample data (stubs/platform/data/scm.json).
 */
public class ListVerbTest {

    /**
     * Filled in with the platform's port, since the repository URLs carry it.
     */
    private static final String ALICE = "http://127.0.0.1:%d/alice/hello-world.git";

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static PlatformStandIn platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Only scm.json is loaded, so no agent token data is served.
        platform = AgentProcess.platform(TEMP.newFolder("data"), "scm.json");
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    /**
     * Runs {@code list} with scmUrl pointing at the stand-in and the given SCM settings.
     */
    private static AgentProcess.Result list(String scmSettings, String... flags) throws Exception {
        // A new folder for each call keeps configs of different runs apart.
        final File home = TEMP.newFolder();
        final File config = AgentProcess.writeConfig(new File(home, "agent.yml"), platform,
            "scmUrl: " + platform.getApiUrl() + "\n" + scmSettings);
        // Builds {"list", flags...}; e.g. flags {"--only-user"} give {"list", "--only-user"}.
        final String[] args = new String[flags.length + 1];
        args[0] = "list";
        System.arraycopy(flags, 0, args, 1, flags.length);
        return AgentProcess.run(home, ImmutableMap.of("SRCCLR_CONFIG", config.getAbsolutePath()), "", args);
    }

    @Test
    public void listsTheUsersAndTheOrganisationsRepositoriesOfEachHost() throws Exception {
        // %1$d reuses the single port argument for both URLs.
        final String org = String.format("Repo = acme/widgets (http://127.0.0.1:%1$d/acme/widgets.git)\n"
            + "Repo = acme/gadgets (http://127.0.0.1:%1$d/acme/gadgets.git)\n", platform.getPort());
        // Each entry pairs the SCM settings with the expected name of the user's repository; the
        // second SCM type shows user repositories with a leading ~.
        final String[][] hosts = {
            {"scmType: GITHUBENTERPRISE\nscmToken: scm-token-alice\n", "Repo = alice/hello-world"},
            {"scmType: STASH\nscmUsername: alice\nscmPassword: alice-password\n", "Repo = ~alice/hello-world"}};
        for (String[] host : hosts) {
            final String user = host[1] + " (" + String.format(ALICE, platform.getPort()) + ")\n";
            final AgentProcess.Result all = list(host[0]);
            // Output is compared as a whole, so user repositories must come first, then the
            // organisation's, in this order.
            assertEquals(all.toString(), user + org, all.out);
            final AgentProcess.Result onlyUser = list(host[0], "--only-user");
            assertEquals(onlyUser.toString(), user, onlyUser.out);
            final AgentProcess.Result onlyOrgs = list(host[0], "--only-orgs");
            assertEquals(onlyOrgs.toString(), org, onlyOrgs.out);
        }
    }

    @Test
    public void bothFlagsTogetherFail() throws Exception {
        // The flag conflict is rejected before any SCM request, with exit code 1.
        final AgentProcess.Result r = list("scmType: STASH\n", "--only-user", "--only-orgs");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("Please specify just one \"only-*\" option"));
    }

    @Test
    public void aWrongTokenFailsWithTheConnectorsError() throws Exception {
        // A rejected token produces no standard output and exits with 1, with the SCM's 401 answer
        // in the error stream.
        final AgentProcess.Result r = list("scmType: GITHUBENTERPRISE\nscmToken: wrong\n", "--only-orgs");
        assertEquals(r.toString(), 1, r.exitCode);
        assertEquals(r.toString(), "", r.out);
        assertTrue(r.toString(), r.err.contains("GitHub answered 401 Unauthorized to GET "));
    }
}
