package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.TargetType;

/**
 * Asks for the repositories of a target: the user's own (INDIVIDUAL), a collection's
 * (COLLECTION) or, with no target type, both.
 */
public class ListReposRequestMessage extends SCMRequestMessage {

    private String target;
    private TargetType targetType;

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
}
