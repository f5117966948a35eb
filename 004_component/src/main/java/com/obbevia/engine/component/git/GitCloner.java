package com.obbevia.engine.component.git;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.NoopLogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.util.io.SrcclrIo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clones a repository with the git program. Credentials go to git as an HTTP Authorization
 * header on the command line, so they are never written into the clone's configuration; git is
 * never allowed to prompt for them.
 */
public final class GitCloner {
  private static final Logger LOGGER = LoggerFactory.getLogger(GitCloner.class);

  /** Output of git that means the server wanted credentials it did not get or did not accept. */
  private static final ImmutableList<String> AUTH_FAILURES = ImmutableList.of(
      "authentication failed", "could not read username", "could not read password",
      "permission denied (publickey", "access denied", "returned error: 401", "returned error: 403");

  /** User name sent with a token; hosts that take tokens ignore it. */
  private static final String TOKEN_USER = "x-access-token";

  private final String url;
  private final SCMAuth auth;
  private final int depth;
  private final LogStream logStream;
  private final File destination;

  /**
   * The folder under which the agent makes its clones.
   */
  public static Path getDefaultCloneRoot() {
    return Paths.get(System.getProperty("java.io.tmpdir"), "srcclr", "clones");
  }

  public static class GitCloneBuilder {
    private final String url;
    private SCMAuth auth;
    private int depth;
    private LogStream logStream = new NoopLogStream();
    private File destination;

    public GitCloneBuilder(String url) {
      this.url = url;
    }

    public GitCloneBuilder withScmAuth(@Nullable SCMAuth auth) {
      this.auth = auth;
      return this;
    }

    /**
     * @param depth number of commits to fetch; 0 clones the whole history
     */
    public GitCloneBuilder withDepth(int depth) {
      this.depth = depth;
      return this;
    }

    public GitCloneBuilder withLogStream(LogStream logStream) {
      this.logStream = logStream;
      return this;
    }

    /**
     * The folder to clone into: it must be missing or empty.
     */
    public GitCloneBuilder withDestinationFolder(File destination) {
      this.destination = destination;
      return this;
    }

    public GitCloner build() {
      return new GitCloner(this);
    }
  }

  private GitCloner(GitCloneBuilder builder) {
    url = builder.url;
    auth = builder.auth;
    depth = builder.depth;
    logStream = builder.logStream;
    destination = builder.destination;
  }

  /**
   * Runs the clone and waits for it.
   *
   * @throws GitCloneException when git is missing or the clone fails
   */
  public void exec() throws GitCloneException {
    final String git = SrcclrIo.resolveExecutable("git");
    if (Strings.isNullOrEmpty(git)) {
      throw new GitCloneException("\"git\" is not installed or not found in the PATH", false);
    }

    final List<String> command = Lists.newArrayList(git);
    final String authHeader = authHeader();
    if (authHeader != null) {
      command.add("-c");
      command.add("http.extraHeader=Authorization: " + authHeader);
    }
    command.add("clone");
    if (depth > 0) {
      command.add("--depth");
      command.add(String.valueOf(depth));
    }
    command.add("--");
    command.add(url);
    command.add(destination.getAbsolutePath());

    final String message = String.format("Cloning %s into %s", url, destination);
    LOGGER.info(message);
    logStream.log("com.srcclr.clone.start", Stage.ENGINE_CONFIGURATION, message);

    final ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
    pb.environment().put("GIT_TERMINAL_PROMPT", "0");
    final StringBuilder output = new StringBuilder();
    final int exitCode;
    try {
      final Process process = pb.start();
      process.getOutputStream().close();
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          output.append(line).append('\n');
          LOGGER.info(line);
          logStream.log("com.srcclr.clone.info", Stage.ENGINE_CONFIGURATION, line);
        }
      }
      exitCode = process.waitFor();
    } catch (IOException e) {
      throw new GitCloneException("Couldn't run git: " + e.getMessage(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GitCloneException("Interrupted while cloning " + url, e);
    }

    if (exitCode != 0) {
      final String gitOutput = output.toString().trim();
      throw new GitCloneException(
          String.format("git clone of %s failed with exit code %d: %s", url, exitCode, gitOutput),
          isAuthFailure(gitOutput));
    }
  }

  @Nullable
  private String authHeader() {
    if (auth == null) {
      return null;
    }
    final String user;
    final String secret;
    if (!Strings.isNullOrEmpty(auth.getAuthToken())) {
      user = TOKEN_USER;
      secret = auth.getAuthToken();
    } else if (!Strings.isNullOrEmpty(auth.getPassword())) {
      user = Strings.nullToEmpty(auth.getUsername());
      secret = auth.getPassword();
    } else {
      return null;
    }
    return "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
  }

  private static boolean isAuthFailure(String gitOutput) {
    final String lower = gitOutput.toLowerCase();
    for (String failure : AUTH_FAILURES) {
      if (lower.contains(failure)) {
        return true;
      }
    }
    return false;
  }
}
