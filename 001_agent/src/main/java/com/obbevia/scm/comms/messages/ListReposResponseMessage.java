package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

import java.util.ArrayList;
import java.util.List;

/**
 * The repositories found, or why they could not be listed.
 */
public class ListReposResponseMessage extends AbstractMessage {

    private SCMType scmType;
    private List<Repository> repositories = new ArrayList<>();
    private SCMError scmError;

    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    public List<Repository> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<Repository> repositories) {
        this.repositories = repositories == null ? new ArrayList<Repository>() : repositories;
    }

    public SCMError getScmError() {
        return scmError;
    }

    public void setScmError(SCMError scmError) {
        this.scmError = scmError;
    }
}
