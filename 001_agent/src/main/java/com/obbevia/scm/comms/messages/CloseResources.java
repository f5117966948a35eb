package com.obbevia.scm.comms.messages;

/**
 * The platform is done with a scan: the clone kept for it may go.
 */
public class CloseResources extends AbstractMessage {

    private String scanId;

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }
}
