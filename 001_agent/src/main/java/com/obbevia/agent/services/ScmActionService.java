package com.obbevia.agent.services;

import com.obbevia.engine.common.logging.LogStream;

import java.io.File;
import java.net.URI;

/**
 * {@link ScmActionService} is that part of the system that performs SCM actions on behalf of the
 * scan orchestration process. These include git cloning and other actions and their related
 * operations
 */
public interface ScmActionService {

  /**
   * Clone {@code cloneURI} to a local directory under the {@link #getCloneRoot()} and return that
   * directory to be scanned.
   *
   * @param cloneURI The location to clone from
   * @return Working directory that was cloned to
   * @throws Exception If we cannot {@code clone}
   */
  File clone(URI cloneURI, LogStream logStream) throws Exception;

  /**
   * The default root directory where repositories will be cloned to by
   * {@link #clone(java.net.URI, LogStream)}
   *
   * @return Root directory for cloning
   */
  File getCloneRoot();
}
