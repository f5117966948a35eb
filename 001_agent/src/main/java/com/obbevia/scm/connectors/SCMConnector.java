package com.obbevia.scm.connectors;

import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;

import java.io.IOException;
import java.util.List;

/**
 * Reads users, collections and repositories from a source code host. A refusal by the host
 * (401 and the like) is an IOException whose message says what the host answered.
 */
public interface SCMConnector {

    /**
     * The repository {@code repoName} of the user or collection named by the target.
     */
    SCMRepository getRepo(SCMAuth auth, SCMTarget target, String repoName) throws IOException;

    /**
     * The collections (organizations, projects) the credentials can see.
     */
    Iterable<SCMAggregate> listAggregates(SCMAuth auth, SCMTarget target) throws IOException;

    /**
     * The repositories of the collection named by a COLLECTION target, otherwise the user's own.
     */
    List<SCMRepository> listRepositories(SCMAuth auth, SCMTarget target) throws IOException;

    /**
     * Checks the credentials against the host and returns the permissions they hold.
     */
    List<String> validateSCMPermissions(SCMAuth auth, SCMTarget target) throws IOException;

    SCMType getConnectorType();
}
