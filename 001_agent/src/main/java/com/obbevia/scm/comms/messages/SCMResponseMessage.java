package com.obbevia.scm.comms.messages;

/**
 * An answer to a request: its result, or the error that stopped it.
 */
public abstract class SCMResponseMessage extends AbstractMessage {

    private SCMError scmError;

    public SCMError getScmError() {
        return scmError;
    }

    public void setScmError(SCMError scmError) {
        this.scmError = scmError;
    }
}
