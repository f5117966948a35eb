package com.obbevia.scm.comms.messages;

/**
 * The platform reports a problem with the agent's setup; a fatal one stops the agent.
 */
public class AgentMisconfiguredMessage extends AbstractMessage {

    private boolean fatal;
    private String errorMessage;

    public boolean isFatal() {
        return fatal;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
