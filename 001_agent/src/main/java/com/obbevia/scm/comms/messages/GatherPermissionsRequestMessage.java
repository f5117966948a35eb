package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

/**
 * Asks what the agent's (or the given) credentials may do on the source code host.
 */
public class GatherPermissionsRequestMessage extends AbstractMessage {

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
