/*
 * Clones a git repository into a new directory under the engine's default clone root and returns
 * that directory for scanning. Credentials come from the agent config, read again at each clone: a
 * token if one is set, otherwise a username and password if the password is not blank, otherwise
 * no credentials at all.
 */
package com.obbevia.agent.services;

import com.google.common.base.Preconditions;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.component.git.GitCloner;
import com.obbevia.scm.core.SCMAuth;

import java.io.File;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link ScmActionService}
 */
@Singleton
public class ScmActionServiceImpl implements ScmActionService {

  private final ConfigService configService;

  @Inject
  public ScmActionServiceImpl(ConfigService configService) {
    this.configService = configService;
  }

  @Override
  public File getCloneRoot() {
    return GitCloner.getDefaultCloneRoot().toFile();
  }

  @Override
  public File clone(URI repoUrl, LogStream logStream) throws Exception {
    Preconditions.checkArgument(repoUrl != null, "Clone does not accept NULL URL values");

    AgentConfig config = configService.getConfiguration();

    // Build the clone destination
    File cloneRoot = getCloneRoot();
    // Each clone gets its own subdirectory named by the current System.nanoTime() value rather
    // than by the repository, and the directory is created before cloning starts.
    File cloneDirectory = new File(cloneRoot, String.valueOf(System.nanoTime()));
    FileUtils.forceMkdir(cloneDirectory);

    // Setup credentials for scm if applicable
    final String scmPassword = config.getScmPassword();
    final String scmToken = config.getScmToken();
    SCMAuth auth = null;
    // A token takes priority over a password. The token test uses isEmpty while the password test
    // uses isBlank, so a token made only of spaces still counts as set, but a password made only
    // of spaces does not.
    if (!StringUtils.isEmpty(scmToken)) {
      auth = new SCMAuth.Builder().withAuthToken(scmToken).build();
    } else if (!StringUtils.isBlank(scmPassword)) {
      auth =
          new SCMAuth.Builder()
              .withPassword(scmPassword)
              .withUsername(config.getScmUsername())
              .build();
    }

    // Do the clone
    GitCloner.GitCloneBuilder gitCloneBuilder =
        new GitCloner.GitCloneBuilder(repoUrl.toString())
            .withScmAuth(auth)
            .withDepth(0)
            .withLogStream(logStream)
            .withDestinationFolder(cloneDirectory);

    gitCloneBuilder.build().exec();

    // If we clone successfully, we'll get here... otherwise we'll see an exception.
    return cloneDirectory;
  }
}
