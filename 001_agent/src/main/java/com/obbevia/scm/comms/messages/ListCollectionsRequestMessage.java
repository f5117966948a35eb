package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

/**
 * Asks for the collections (organizations, projects) the credentials can see.
 */
public class ListCollectionsRequestMessage extends AbstractMessage {

    private SCMType scmType;
    private String authToken;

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
