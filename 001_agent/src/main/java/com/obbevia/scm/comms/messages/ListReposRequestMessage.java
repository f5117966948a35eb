package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

/**
 * Asks for the repositories of a target: the user's own (INDIVIDUAL), a collection's
 * (COLLECTION) or, with no target type, both.
 */
public class ListReposRequestMessage extends AbstractMessage {

    private String target;
    private TargetType targetType;
    private SCMType scmType;
    private String authToken;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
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
