/*
 * Runs one agent in server mode for the whole class and checks its answers to repository-task
 * requests sent over the platform's websocket. startAgent loads the platform data and starts the
 * agent with a config for the platform's SCM API; stopAgent ends it by sending a fatal
 * misconfiguration message and waits for it to exit. ask sends all four requests with task ids
 * under a prefix and collects the reply for each id. One test checks the normal replies; the other
 * rewrites the token in scm.json so the SCM refuses it, then restores the file.
 */
package com.obbevia.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.obbevia.platform.PlatformStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The repository tasks of server mode: one {@code server} agent, pointed at the platform stand-in's
 * websocket and its GitHub Enterprise API, answers each request over the websocket.
 */
public class RepoTasksServerTest {

    /**
     * The first %s takes the task-id prefix; only the third request uses the second argument, the
     * API URL that prefixes its repository path, and the other formats ignore it.
     */
    private static final String[] REQUESTS = {
        "{\"type\":\"ListReposRequestMessage\",\"taskId\":\"%s-1\"}",
        "{\"type\":\"ListCollectionsRequestMessage\",\"taskId\":\"%s-2\"}",
        "{\"type\":\"GetRepoRequestMessage\",\"taskId\":\"%s-3\",\"autocreate\":true,"
            + "\"repoUrl\":\"%sacme/widgets\"}",
        "{\"type\":\"GatherPermissionsRequestMessage\",\"taskId\":\"%s-4\"}"};

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static PlatformStandIn platform;
    private static Path scmData;
    /**
     * The running agent; its result is only read in stopAgent.
     */
    private static Future<AgentProcess.Result> agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        final File data = TEMP.newFolder("data");
        // Kept so aRefusalBySCMIsAnSCMError can rewrite the SCM data while the platform runs.
        scmData = new File(data, "scm.json").toPath();
        platform = AgentProcess.platform(data, "agent-tokens.txt", "scm.json");

        final File home = TEMP.newFolder("home");
        final File config = AgentProcess.writeConfig(new File(home, "agent.yml"), platform,
            "agentAuthorization: " + AgentProcess.AGENT_TOKEN + "\nscmType: GITHUBENTERPRISE\nscmUrl: "
                + platform.getApiUrl() + "\nscmToken: scm-token-alice\n");
        // The config gives the agent the token the platform expects and an SCM token that scm.json
        // accepts.
        agent = AgentProcess.server(platform, home, ImmutableMap.of("SRCCLR_CONFIG", config.getAbsolutePath()));
    }

    /**
     * Ends the agent with a fatal AgentMisconfiguredMessage.
     */
    @AfterClass
    public static void stopAgent() throws Exception {
        try {
            // A fatal misconfiguration message is how the agent is made to exit.
            platform.send("{\"type\":\"AgentMisconfiguredMessage\",\"fatal\":true,\"errorMessage\":\"test over\"}");
            // Waits up to 60 seconds; a longer wait fails with a TimeoutException, and the
            // platform is stopped either way.
            agent.get(60, TimeUnit.SECONDS);
        } finally {
            platform.stop();
        }
    }

    /**
     * Sends the four requests with task ids {@code <prefix>-1} to {@code -4} and returns their
     * responses in that order.
     */
    private static JsonNode[] ask(String prefix) throws Exception {
        // Answers are stored by request position, not by arrival order.
        final JsonNode[] responses = new JsonNode[REQUESTS.length];
        // All requests go out before any reply is awaited, so replies may arrive in any order and
        // are found by task id.
        for (int i = 0; i < REQUESTS.length; i++) {
            platform.send(String.format(REQUESTS[i], prefix, platform.getApiUrl()));
        }
        for (int i = 0; i < REQUESTS.length; i++) {
            final String taskId = prefix + "-" + (i + 1);
            final String message = platform.awaitSocketMessage(
                m -> taskId.equals(AgentProcess.json(m).path("taskId").asText()), 20000);
            // The failure message lists all socket messages so a missing or mislabelled reply can
            // be seen.
            assertNotNull("no response to " + taskId + "\n" + platform.getSocketMessages(), message);
            responses[i] = AgentProcess.json(message);
        }
        return responses;
    }

    @Test
    public void eachRequestGetsItsResponseWithTheTaskId() throws Exception {
        // The ok prefix keeps these task ids apart from the refused run's.
        final JsonNode[] r = ask("ok");
        for (JsonNode response : r) {
            assertTrue(response.toString(), response.path("scmError").isNull());
        }
        assertEquals("ListReposResponseMessage", r[0].path("type").asText());
        // Repository names across the whole answer, in order: the user's repository first, then
        // the organisation's two.
        assertEquals(r[0].toString(), "[hello-world, widgets, gadgets]",
            r[0].path("repositories").findValuesAsText("name").toString());
        assertEquals("ListCollectionsResponseMessage", r[1].path("type").asText());
        assertEquals(r[1].toString(), "acme", r[1].path("aggregationList").path(0).path("name").asText());
        assertEquals("GetRepoResponseMessage", r[2].path("type").asText());
        assertEquals(r[2].toString(), "acme/widgets", r[2].path("repository").path("owner").asText() + "/"
            + r[2].path("repository").path("name").asText());
        assertTrue(r[2].toString(), r[2].path("autocreate").asBoolean());
        assertEquals("GatherPermissionsResponseMessage", r[3].path("type").asText());
        assertEquals(r[3].toString(), "[\"repo\",\"read:org\"]", r[3].path("permissions").toString());
    }

    @Test
    public void aRefusalBySCMIsAnSCMError() throws Exception {
        // The original text is kept so the finally block can write it back.
        final String scm = new String(Files.readAllBytes(scmData), StandardCharsets.UTF_8);
        // The agent still sends its configured token, which the rewritten data no longer holds, so
        // every request is refused.
        Files.write(scmData, scm.replace("scm-token-alice", "revoked").getBytes(StandardCharsets.UTF_8));
        try {
            for (JsonNode response : ask("refused")) {
                assertTrue(response.toString(), response.path("scmError").path("title").asText()
                    .startsWith("GitHub answered 401 Unauthorized to GET "));
            }
        } finally {
            // Restoring the file keeps the other test, whose order relative to this one is not
            // fixed, working.
            Files.write(scmData, scm.getBytes(StandardCharsets.UTF_8));
        }
    }
}
