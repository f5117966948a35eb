package com.obbevia.scm.comms.messages;

import com.obbevia.api.data.methods.ComponentMethodMapper;

/**
 * The call chains found for a {@link VulnerableMethodsScanRequest}, or why the scan failed.
 */
public class VulnerableMethodsScanResponse extends AbstractMessage {

    private String scanId;
    private ComponentMethodMapper vulnerableMethods = new ComponentMethodMapper();
    private SCMError scmError;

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
        this.vulnerableMethods = vulnerableMethods == null ? new ComponentMethodMapper() : vulnerableMethods;
    }

    public SCMError getScmError() {
        return scmError;
    }

    public void setScmError(SCMError scmError) {
        this.scmError = scmError;
    }
}
