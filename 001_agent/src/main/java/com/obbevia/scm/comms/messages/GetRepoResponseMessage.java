package com.obbevia.scm.comms.messages;

/**
 * The repository asked for, or why it could not be read.
 */
public class GetRepoResponseMessage extends SCMResponseMessage {

    private Boolean autocreate;
    private Repository repository;

    public Boolean getAutocreate() {
        return autocreate;
    }

    public void setAutocreate(Boolean autocreate) {
        this.autocreate = autocreate;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }
}
