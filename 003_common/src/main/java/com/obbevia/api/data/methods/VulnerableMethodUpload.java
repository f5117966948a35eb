package com.obbevia.api.data.methods;

/**
 * The call chains found by a scan, sent to the platform (POST /vulnerable-methods).
 */
public class VulnerableMethodUpload {

    private final String scanId;
    private final ComponentMethodMapper vulnerableMethods;

    public VulnerableMethodUpload(String scanId, ComponentMethodMapper vulnerableMethods) {
        this.scanId = scanId;
        this.vulnerableMethods = vulnerableMethods;
    }

    public String getScanId() {
        return scanId;
    }

    public ComponentMethodMapper getVulnerableMethods() {
        return vulnerableMethods;
    }
}
