/*
 * Checks GitUtils.getGitMetaData on a fresh repository with one commit, and checks that a plain
 * folder is rejected with IOException.
 */
package com.obbevia.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableList;
import com.obbevia.api.data.git.MetaGit;
import com.obbevia.engine.component.TestGit;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsBranchHeadAndRecentCommits() throws Exception {
    final File repo = tmp.newFolder("repo");
    // The branch is named trunk so the expected name does not depend on git's default.
    TestGit.git(repo, "init", "-q", "-b", "trunk");
    TestGit.commitAll(repo, "first");

    final MetaGit metaGit = GitUtils.getGitMetaData(repo, 30);

    assertEquals("trunk", metaGit.getBranch());
    assertEquals(TestGit.git(repo, "rev-parse", "HEAD"), metaGit.getHeadCommit());
    // No remote is configured, so git config exits with an error and the value is null.
    assertNull(metaGit.getRemoteUrl());
    assertEquals(1, metaGit.getRecentCommitCount());
    // The one author is the user.name that TestGit passes on commit.
    assertEquals(ImmutableList.of("Tester"), metaGit.getRecentAuthors());
  }

  @Test(expected = IOException.class)
  public void refusesAFolderThatIsNoGitRepository() throws Exception {
    GitUtils.getGitMetaData(tmp.newFolder("plain"), 30);
  }
}
