package com.obbevia.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obbevia.platform.PlatformStandIn;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the agent as its start command does, in a new JVM ({@code java -cp <test classpath>
 * com.obbevia.agent.Main ...}), with HOME and user.home set to a folder of the test, and collects
 * its exit code, stdout and stderr.
 */
final class AgentProcess {

    /** What one run of the agent gave. */
    static final class Result {
        final int exitCode;
        final String out;
        final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n--- stdout\n" + out + "--- stderr\n" + err;
        }
    }

    /** The agent token of the stand-in's sample data (stubs/platform/data/agent-tokens.txt). */
    static final String AGENT_TOKEN = "agent-token-0001";
    /** How a summary shows commons-collections 3.2.1 of the sample libraries.json. */
    static final String VULNERABLE_COLLECTIONS = "  maven commons-collections:commons-collections 3.2.1\n"
        + "    #1003 Deserialization of untrusted data\n";

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String[] CLEARED_ENV = {
        "SRCCLR_CONFIG", "SRCCLR_AGENT_CONFIG", "SRCCLR_API_TOKEN", "SRCCLR_ACTIVATION",
        "SRCCLR_LOGGING", "SRCCLR_AGENT_LOGGING", "http_proxy", "https_proxy", "HTTP_PROXY", "HTTPS_PROXY"};

    private AgentProcess() {
    }

    /**
     * Starts the platform stand-in on dir, holding copies of the named files of its sample data.
     */
    static PlatformStandIn platform(File dir, String... sampleFiles) throws IOException {
        for (String name : sampleFiles) {
            Files.copy(Paths.get("../stubs/platform/data", name), dir.toPath().resolve(name));
        }
        return PlatformStandIn.start(0, dir.toPath(), null);
    }

    /**
     * Writes a config file (mode 600) that points the agent at the platform stand-in, then the
     * extra lines.
     */
    static File writeConfig(File file, PlatformStandIn platform, String extra) throws IOException {
        final String yaml = "apiUrl: " + platform.getApiUrl() + "\nwebSocketUrl: " + platform.getWebSocketUrl() + "\n";
        Files.write(file.toPath(), (yaml + extra).getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        return file;
    }

    /** The bodies of the requests to path that the stand-in got after its first {@code since} ones. */
    static List<String> bodies(PlatformStandIn platform, int since, String path) {
        final List<PlatformStandIn.Request> requests = platform.getRequests();
        return requests.subList(since, requests.size()).stream()
            .filter(q -> q.path.equals(path)).map(q -> q.body).collect(Collectors.toList());
    }

    static JsonNode json(String text) {
        try {
            return JSON.readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Checks that the test verb's run passed the five steps (Prerequisites, Clone, Evidence
     * Collection, Evidence Count, Platform Response) of each kind and found the evidence it names.
     */
    static void assertTestStepsPassed(Result r, String evidenceCount, String... kinds) {
        assertEquals(r.toString(), 0, r.exitCode);
        for (String kind : kinds) {
            final int start = r.out.indexOf(kind + " Test Scan");
            final int end = r.out.indexOf("* " + kind + " Test Complete *");
            assertTrue(r.toString(), 0 <= start && start < end);
            final String steps = r.out.substring(start, end);
            assertEquals(r.toString(), 5, steps.split("  PASSED").length - 1);
            assertTrue(r.toString(), steps.contains("Evidence Count:  PASSED (found " + evidenceCount + ")\n"));
        }
    }

    /**
     * Starts {@code server} in the background and waits until it has connected to the stand-in.
     */
    static Future<Result> server(PlatformStandIn platform, File home, Map<String, String> env)
        throws InterruptedException {
        final FutureTask<Result> server = new FutureTask<>(() -> run(home, env, "", "server"));
        final Thread thread = new Thread(server);
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 300 && platform.getConnectedAgents() == 0 && !server.isDone(); i++) {
            Thread.sleep(100);
        }
        assertEquals("connected agents", 1, platform.getConnectedAgents());
        return server;
    }

    /**
     * Makes dir a git repository with one commit of the given files (name, text, name, text ...);
     * a file whose text starts with "#!" is made executable. git runs with HOME set to home.
     */
    static File gitRepo(File dir, File home, String... files) throws IOException, InterruptedException {
        for (int i = 0; i < files.length; i += 2) {
            final File file = new File(dir, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
            file.setExecutable(files[i + 1].startsWith("#!"));
        }
        git(dir, home, "init", "-q");
        git(dir, home, "add", "-A");
        git(dir, home, "-c", "user.name=Test", "-c", "user.email=test@127.0.0.1", "commit", "-q", "-m", "sample");
        return dir;
    }

    /** Runs git with the given arguments in dir, with HOME set to home; fails unless it exits 0. */
    static void git(File dir, File home, String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>();
        command.add("git");
        command.addAll(Arrays.asList(args));
        final ProcessBuilder pb = new ProcessBuilder(command).directory(dir).inheritIO();
        pb.environment().put("HOME", home.getAbsolutePath());
        if (pb.start().waitFor() != 0) {
            throw new AssertionError("Failed: " + String.join(" ", command));
        }
    }

    /**
     * @param home  the user's home folder for the run
     * @param env   variables to set (SRCCLR_CONFIG ...); the agent's own variables and proxies are
     *              cleared first
     * @param stdin what the agent reads on its standard input
     * @param args  the agent's arguments
     */
    static Result run(File home, Map<String, String> env, String stdin, String... args)
        throws IOException, InterruptedException {
        final String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        final List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home.getAbsolutePath(),
            "-cp", classpath,
            Main.class.getName()));
        command.addAll(Arrays.asList(args));

        final ProcessBuilder pb = new ProcessBuilder(command).directory(home);
        for (String name : CLEARED_ENV) {
            pb.environment().remove(name);
        }
        pb.environment().put("HOME", home.getAbsolutePath());
        pb.environment().putAll(env);
        final File out = File.createTempFile("agent-out", ".txt", home);
        final File err = File.createTempFile("agent-err", ".txt", home);
        pb.redirectOutput(out).redirectError(err);

        final Process process = pb.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The agent did not end within 60 s: " + command);
        }
        final Result result = new Result(process.exitValue(),
            new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
            new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
        Files.delete(out.toPath());
        Files.delete(err.toPath());
        return result;
    }
}
