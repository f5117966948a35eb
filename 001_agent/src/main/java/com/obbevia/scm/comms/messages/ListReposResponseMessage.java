package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

import java.util.ArrayList;
import java.util.List;

/**
 * The repositories found, or why they could not be listed.
 */
public class ListReposResponseMessage extends SCMResponseMessage {

    private SCMType scmType;
    private List<Repository> repositories = new ArrayList<>();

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
        this.repositories = repositories;
    }
}
