package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

/**
 * A request to the source code host: the SCM type and token to use, each null for the agent's own.
 */
public abstract class SCMRequestMessage extends AbstractMessage {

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
