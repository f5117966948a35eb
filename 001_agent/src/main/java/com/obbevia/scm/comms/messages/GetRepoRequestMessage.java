package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

/**
 * Asks for one repository, named by its URL.
 */
public class GetRepoRequestMessage extends AbstractMessage {

    private String repoUrl;
    private Boolean autocreate;
    private SCMType scmType;
    private String authToken;

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    public Boolean getAutocreate() {
        return autocreate;
    }

    public void setAutocreate(Boolean autocreate) {
        this.autocreate = autocreate;
    }

    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
