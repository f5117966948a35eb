package com.obbevia.api.data.methods;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The call chains found by a scan, sent to the platform (POST /vulnerable-methods).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VulnerableMethodUpload {

    private final String scanId;
    private final ComponentMethodMapper vulnerableMethods;

    @JsonCreator
    public VulnerableMethodUpload(@JsonProperty("scanId") String scanId,
                                  @JsonProperty("vulnerableMethods") ComponentMethodMapper vulnerableMethods) {
        this.scanId = scanId;
        this.vulnerableMethods = vulnerableMethods == null ? new ComponentMethodMapper() : vulnerableMethods;
    }

    public String getScanId() {
        return scanId;
    }

    public ComponentMethodMapper getVulnerableMethods() {
        return vulnerableMethods;
    }
}
