package com.obbevia.scm.comms.messages;

import com.obbevia.api.data.methods.ComponentMethodMapper;

/**
 * The call chains found for a {@link VulnerableMethodsScanRequest}, or why the scan failed.
 */
public class VulnerableMethodsScanResponse extends SCMResponseMessage {

    private String scanId;
    private final ComponentMethodMapper vulnerableMethods = new ComponentMethodMapper();

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public ComponentMethodMapper getVulnerableMethods() {
        return vulnerableMethods;
    }
}
