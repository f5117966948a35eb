package com.obbevia.api.data.artifact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obbevia.api.data.methods.MethodCallData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An affected version range, with the vulnerable methods of each version in it (keyed by the
 * exact version string).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionRange {

    private Map<String, Collection<MethodCallData>> vulnerableMethods = new LinkedHashMap<>();

    public Map<String, Collection<MethodCallData>> getVulnerableMethods() {
        return vulnerableMethods;
    }

    public void setVulnerableMethods(Map<String, Collection<MethodCallData>> vulnerableMethods) {
        this.vulnerableMethods = vulnerableMethods;
    }
}
