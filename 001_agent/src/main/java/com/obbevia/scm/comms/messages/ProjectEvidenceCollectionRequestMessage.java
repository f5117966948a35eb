package com.obbevia.scm.comms.messages;

/**
 * Asks the agent to clone the repository at scmUrl and scan it under scanId.
 */
public class ProjectEvidenceCollectionRequestMessage extends AbstractMessage {

    private String scanId;
    private String scmUrl;

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public String getScmUrl() {
        return scmUrl;
    }

    public void setScmUrl(String scmUrl) {
        this.scmUrl = scmUrl;
    }
}
