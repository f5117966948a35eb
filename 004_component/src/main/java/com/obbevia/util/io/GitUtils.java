package com.obbevia.util.io;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.obbevia.api.data.git.MetaGit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

/**
 * Reads git metadata of a folder with the git program.
 */
public final class GitUtils {

  /**
   * @param days how far back to look for recent commits and their authors
   * @throws IOException when git can't be run or the folder is not in a git work tree
   */
  public static MetaGit getGitMetaData(File dir, int days) throws IOException {
    final String git = SrcclrIo.resolveExecutable("git");
    if (Strings.isNullOrEmpty(git)) {
      throw new IOException("\"git\" is not installed or not found in the PATH");
    }
    if (!"true".equals(run(git, dir, "rev-parse", "--is-inside-work-tree"))) {
      throw new IOException(String.format("%s is not a git repository", dir));
    }

    final MetaGit metaGit = new MetaGit();
    metaGit.setBranch(run(git, dir, "symbolic-ref", "--short", "-q", "HEAD"));
    metaGit.setHeadCommit(run(git, dir, "rev-parse", "-q", "--verify", "HEAD"));
    metaGit.setRemoteUrl(run(git, dir, "config", "--get", "remote.origin.url"));
    if (metaGit.getHeadCommit() != null) {
      final String log = run(git, dir, "log", "--since=" + days + ".days", "--format=%an");
      final List<String> authors = Splitter.on('\n').omitEmptyStrings().splitToList(Strings.nullToEmpty(log));
      final Set<String> distinct = new LinkedHashSet<>(authors);
      metaGit.setRecentCommitCount(authors.size());
      metaGit.setRecentAuthors(new ArrayList<>(distinct));
    }
    return metaGit;
  }

  /**
   * @return the trimmed output of git, or null when git exits with an error
   */
  @Nullable
  private static String run(String git, File dir, String... args) throws IOException {
    final List<String> command = Lists.newArrayList(git);
    command.addAll(Lists.newArrayList(args));
    final Process process = new ProcessBuilder(command)
        .directory(dir)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start();
    process.getOutputStream().close();
    final String output;
    try (InputStream in = process.getInputStream()) {
      output = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
    }
    try {
      return process.waitFor() == 0 ? output : null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while running git", e);
    }
  }

  private GitUtils() {
  }
}
