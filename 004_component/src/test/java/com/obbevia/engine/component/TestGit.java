package com.obbevia.engine.component;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs git for the tests, with HOME in the given folder and the committer set per command.
 */
public final class TestGit {

  /** Makes dir a git repository holding one commit of everything in it. */
  public static void initAndCommit(File dir) throws Exception {
    git(dir, "init", "-q");
    commitAll(dir, "first");
  }

  public static void commitAll(File dir, String message) throws Exception {
    git(dir, "add", "-A");
    git(dir, "-c", "user.name=Tester", "-c", "user.email=tester@127.0.0.1",
        "commit", "-q", "--allow-empty", "-m", message);
  }

  /** Runs git in dir and returns its output; fails when git does. */
  public static String git(File dir, String... args) throws Exception {
    final List<String> command = new ArrayList<>();
    command.add("git");
    command.addAll(Arrays.asList(args));
    final ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    pb.environment().put("HOME", dir.getParentFile().getAbsolutePath());
    final Process process = pb.start();
    final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("git " + command + " failed: " + output);
    }
    return output.trim();
  }

  private TestGit() {
  }
}
