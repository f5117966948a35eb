package com.obbevia.agent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

    private static final String[] CLEARED_ENV = {
        "SRCCLR_CONFIG", "SRCCLR_AGENT_CONFIG", "SRCCLR_API_TOKEN", "SRCCLR_ACTIVATION",
        "SRCCLR_LOGGING", "SRCCLR_AGENT_LOGGING", "http_proxy", "https_proxy", "HTTP_PROXY", "HTTPS_PROXY"};

    private AgentProcess() {
    }

    /**
     * Writes a config file (mode 600) that points the agent at the platform stand-in.
     */
    static File writeConfig(File file, String yaml) throws IOException {
        Files.write(file.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        return file;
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
