package com.obbevia.scm.comms.messages;

/**
 * Asks for one repository, named by its URL.
 */
public class GetRepoRequestMessage extends SCMRequestMessage {

    private String repoUrl;
    private Boolean autocreate;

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
}
