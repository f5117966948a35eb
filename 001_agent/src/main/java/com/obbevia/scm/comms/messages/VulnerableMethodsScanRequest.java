package com.obbevia.scm.comms.messages;

import com.obbevia.api.data.methods.ComponentMethodMapper;

/**
 * Asks for the calls to the given library methods in the clone kept for scanId.
 */
public class VulnerableMethodsScanRequest extends AbstractMessage {

    private String scanId;
    private ComponentMethodMapper vulnerableMethods = new ComponentMethodMapper();

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public ComponentMethodMapper getVulnerableMethods() {
        return vulnerableMethods;
    }

    public void setVulnerableMethods(ComponentMethodMapper vulnerableMethods) {
        this.vulnerableMethods = vulnerableMethods;
    }
}
