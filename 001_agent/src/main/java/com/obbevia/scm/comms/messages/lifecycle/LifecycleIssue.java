package com.obbevia.scm.comms.messages.lifecycle;

/**
 * A problem met during a scan stage.
 */
public class LifecycleIssue {

    private boolean fatal;
    private String issue;
    private String details;

    public boolean isFatal() {
        return fatal;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
