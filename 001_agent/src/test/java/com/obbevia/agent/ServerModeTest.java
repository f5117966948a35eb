/*
 * Runs the agent in server mode against a PlatformStandIn and drives it only through the
 * platform's websocket and HTTP endpoints. startPlatformAndAgent starts one agent process, and
 * every step test then talks to that same process through the shared static fields. NAME_ASCENDING
 * runs the steps in order, and later steps rely on earlier ones: step2 queries scan s1 from step1,
 * and step3 counts the clones left in the shared clones directory. step5 ends the process, so it
 * has to run as the last step. wrongTokenEndsTheAgentWithItsErrorAtConnect sorts after every step
 * and starts its own process with another configuration.
 */
package com.obbevia.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.obbevia.platform.PlatformStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * {@code server} against the platform stand-in's websocket: one agent process takes the tasks of
 * the ordered steps below (the last one ends it); a second run has a wrong token.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerModeTest {

    /**
     * A single folder for the whole class holds the platform data, both homes and tmps, the
     * repository and the config files, so all steps see the same files.
     */
    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    /**
     * Receives the agent's socket messages and HTTP requests, and sends platform messages to the
     * agent through send.
     */
    private static PlatformStandIn platform;
    private static File home;
    /**
     * This path is only computed, never created by the test. It lies under the agent's
     * java.io.tmpdir, which environment sets. File.list returns null for a missing directory, so
     * step3 needs the clone to exist by then.
     */
    private static File clones;
    /**
     * Steps 1 and 3 scan this repository, and step4b builds its uncloneable path next to it.
     */
    private static File repo;
    /**
     * Completes when the agent process exits, which step5 waits for.
     */
    private static Future<AgentProcess.Result> server;

    @BeforeClass
    public static void startPlatformAndAgent() throws Exception {
        platform = AgentProcess.platform(TEMP.newFolder("data"), "agent-tokens.txt");
        home = TEMP.newFolder("home");
        final File tmp = TEMP.newFolder("tmp");
        clones = new File(tmp, "srcclr/clones");
        // makeRepository passes home to gitRepo, so home has to be created first.
        repo = makeRepository(TEMP.newFolder("repo"));
        // Must follow the platform's creation, because environment writes the platform's URLs into
        // the config.
        server = AgentProcess.server(platform, home, environment(AgentProcess.AGENT_TOKEN, tmp));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The agent is still running only when step5 did not end it, for example after an earlier
        // failure. Destroying the JVM's child processes keeps the agent from outliving the test
        // run.
        if (!server.isDone()) {
            ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        }
        platform.stop();
    }

    /** The agent's settings: the stand-in's URLs, the token, GIT; clones go under {@code tmp}. */
    private static Map<String, String> environment(String token, File tmp) throws IOException {
        // The file is named after the token, so the server run and the wrong-token run each get
        // their own config. A 1000 heartbeat interval gives step4 several heartbeats within its
        // 10000 wait.
        final File config = AgentProcess.writeConfig(new File(TEMP.getRoot(), token + ".yml"), platform,
            "agentAuthorization: " + token + "\nscmType: GIT\nheartbeatIntervalMs: 1000\n");
        // JAVA_TOOL_OPTIONS sets the agent JVM's java.io.tmpdir to tmp, and that is why clones are
        // looked for under tmp/srcclr/clones.
        return ImmutableMap.of("SRCCLR_CONFIG", config.getAbsolutePath(),
            "JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + tmp.getAbsolutePath());
    }

    /**
     * A git repository holding the "library" as lib/acme-lib.jar and the application's class
     * files (classes/), whose main calls {@code com.acme.lib.Lib.danger(Object)}.
     */
    private static File makeRepository(File dir) throws Exception {
        final File src = new File(dir, "src");
        final File lib = write(new File(src, "Lib.java"),
            "package com.acme.lib;\npublic class Lib {\n    public static void danger(Object o) {\n    }\n}\n");
        final File app = write(new File(src, "App.java"),
            "package com.acme.app;\npublic class App {\n    public static void main(String[] args) {\n"
                + "        com.acme.lib.Lib.danger(args);\n    }\n}\n");
        final File classes = new File(dir, "classes");
        // Both sources are compiled in one javac run so that App resolves Lib. A result of 0 means
        // javac succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8",
            "-d", classes.getPath(), lib.getPath(), app.getPath()));
        // Lib.class is copied into lib/acme-lib.jar and then deleted from classes. The library
        // then exists only inside the jar that step1 expects in the evidence, while App stays a
        // loose class file.
        final File libClass = new File(classes, "com/acme/lib/Lib.class");
        new File(dir, "lib").mkdir();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "lib/acme-lib.jar")))) {
            jar.putNextEntry(new ZipEntry("com/acme/lib/Lib.class"));
            jar.write(Files.readAllBytes(libClass.toPath()));
        }
        Files.delete(libClass.toPath());
        return AgentProcess.gitRepo(dir, home);
    }

    private static File write(File file, String text) throws IOException {
        // Creates src on the first call, so the directory does not need to exist beforehand.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Waits for a message the agent sent, by type and taskId, that {@code test} accepts. */
    private static JsonNode awaitMessage(String type, String taskId, Predicate<JsonNode> test) throws Exception {
        // path() gives a missing node whose asText is "", so a message without type or taskId
        // simply fails to match instead of throwing.
        final String json = platform.awaitSocketMessage(m -> {
            final JsonNode node = AgentProcess.json(m);
            return node.path("type").asText().equals(type) && node.path("taskId").asText().equals(taskId)
                && test.test(node);
        }, 20000);
        // A null result means no matching message arrived before the 20000 timeout. The failure
        // then lists every socket message received.
        assertNotNull(type + " of " + taskId + " in " + platform.getSocketMessages(), json);
        return AgentProcess.json(json);
    }

    private static void scan(String taskId, String scanId, File repository) throws Exception {
        // The JSON is built by concatenation, so the ids must not contain quotes. scmUrl is the
        // repository's file: URI from Path.toUri. The assertion expects send to report 1.
        assertEquals(1, platform.send("{\"type\":\"ProjectEvidenceCollectionRequestMessage\",\"taskId\":\"" + taskId
            + "\",\"scanId\":\"" + scanId + "\",\"scmUrl\":\"" + repository.toPath().toUri() + "\"}"));
    }

    /** Waits for the evidence of a scan at /match (sent once the scan has kept its clone). */
    private static PlatformStandIn.Request awaitMatch(String scanId) throws InterruptedException {
        // The body is matched as text, so the scanId has to appear with exactly this spacing.
        final PlatformStandIn.Request match = platform.awaitRequest(q -> q.path.equals("/match")
            && q.body.contains("\"scanId\":\"" + scanId + "\""), 20000);
        assertNotNull(platform.getRequests().toString(), match);
        return match;
    }

    @Test
    public void step1ScanOfALocalRepositoryReportsItsLifecycleAndSendsTheEvidence() throws Exception {
        scan("t1", "s1", repo);
        // Waits for the START and END lifecycle messages of the same task in two separate searches
        // of the socket messages.
        awaitMessage("LifecycleMessage", "t1", m -> m.path("scanId").asText().equals("s1")
            && m.path("messageType").asText().equals("START"));
        awaitMessage("LifecycleMessage", "t1", m -> m.path("scanId").asText().equals("s1")
            && m.path("messageType").asText().equals("END"));
        assertTrue(awaitMatch("s1").body.contains("\"filename\":\"lib/acme-lib.jar\""));
    }

    @Test
    public void step2VulnerableMethodsScanAnswersTheCallChainInTheKeptClone() throws Exception {
        // Refers to scanId s1, the scan from step1, so this step depends on step1 and the clone it
        // kept.
        platform.send("{\"type\":\"VulnerableMethodsScanRequest\",\"taskId\":\"t2\",\"scanId\":\"s1\","
            + "\"vulnerableMethods\":{\"components\":[{\"componentId\":7,\"versions\":[{\"version\":\"1.0\","
            + "\"methodCallData\":[{\"method\":{\"className\":\"com/acme/lib/Lib\",\"methodName\":\"danger\","
            + "\"descriptor\":\"(Ljava/lang/Object;)\"}}]}]}]}}");
        final JsonNode response = awaitMessage("VulnerableMethodsScanResponse", "t2", m -> true);
        // isNull is false for a missing node, so this assertion requires scmError to be present
        // and explicitly null.
        assertTrue(response.toString(), response.path("scmError").isNull());
        final JsonNode component = response.path("vulnerableMethods").path("components").path(0);
        assertEquals(response.toString(), 7, component.path("componentId").asInt());
        // App.main calls Lib.danger directly, so the first link of the first chain has main as
        // caller and danger as callee.
        final JsonNode call = component.path("versions").path(0).path("methodCallData").path(0)
            .path("callChains").path(0).path(0);
        assertEquals(response.toString(), "com/acme/app/App", call.path("caller").path("className").asText());
        assertEquals(response.toString(), "main", call.path("caller").path("methodName").asText());
        assertEquals(response.toString(), "danger", call.path("callee").path("methodName").asText());
    }

    @Test
    public void step3CloseResourcesDeletesTheCloneOfItsScan() throws Exception {
        scan("t3", "s3", repo);
        awaitMatch("s3");
        // Exactly one clone must be present here, which is the state of the shared directory once
        // s3 has been matched.
        assertEquals(1, clones.list().length);
        platform.send("{\"type\":\"CloseResources\",\"scanId\":\"s3\"}");
        // Polls at most 100 times at 100 ms, about 10 seconds, and stops as soon as the directory
        // is empty.
        for (int i = 0; i < 100 && clones.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, clones.list().length);
    }

    @Test
    public void step4HeartbeatsArrive() throws Exception {
        // The config asks for a heartbeat every 1000, so a 10000 wait spans several intervals. The
        // predicate parses each message twice.
        assertNotNull(platform.awaitSocketMessage(m -> AgentProcess.json(m).path("type").asText().equals("HeartbeatMessage")
            && AgentProcess.json(m).path("scmType").asText().equals("GIT"), 10000));
    }

    @Test
    public void step4bScanOfARepositoryThatCannotBeClonedReportsAFatalIssue() throws Exception {
        // The path is a sibling of the repository's directory that is never created, so cloning it
        // fails.
        scan("t4", "s4", new File(repo.getParentFile(), "missing"));
        final JsonNode issue = awaitMessage("LifecycleMessage", "t4", m -> m.path("messageType").asText().equals("ISSUE"))
            .path("issues").path(0);
        assertTrue(issue.toString(), issue.path("fatal").asBoolean());
        assertTrue(issue.toString(), issue.path("issue").asText().startsWith("Unable to clone "));
    }

    @Test
    public void step5FatalMisconfigurationEndsTheAgentWithStatus1() throws Exception {
        // Carries no taskId. The test expects fatal set to true to end the process with exit
        // status 1 and the message on stderr.
        platform.send("{\"type\":\"AgentMisconfiguredMessage\",\"errorMessage\":\"Agent revoked\",\"fatal\":true}");
        // Waits up to 60 seconds, and a TimeoutException fails the step.
        final AgentProcess.Result result = server.get(60, TimeUnit.SECONDS);
        assertEquals(result.toString(), 1, result.exitCode);
        assertTrue(result.toString(), result.err.contains("Message: Agent revoked"));
    }

    @Test
    public void wrongTokenEndsTheAgentWithItsErrorAtConnect() throws Exception {
        // Runs to completion in a new process with its own home2, tmp2 and wrong-token config, and
        // returns that process's Result.
        final AgentProcess.Result result = AgentProcess.run(TEMP.newFolder("home2"),
            environment("wrong-token", TEMP.newFolder("tmp2")), "", "server");
        assertTrue(result.toString(), result.err.contains("Unable to connect to " + platform.getWebSocketUrl()
            + " and that is fatal"));
    }
}
