package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

/**
 * Tells the platform the agent is alive; the platform may send one back, which the agent ignores.
 */
public class HeartbeatMessage extends AbstractMessage {

    private SCMType scmType;

    public HeartbeatMessage() {
    }

    public HeartbeatMessage(SCMType scmType) {
        this.scmType = scmType;
    }

    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }
}
