package com.obbevia.api.data.match;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The platform's answer to a {@link MatchQuery}: the matched libraries with their vulnerabilities.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MatchResponse {

    private String scanId;
    private ConsoleUploadStatus consoleUploadStatus;
    private boolean vulnMethods;
    private List<LibraryMatchWithArtifactsApiModel> components = new ArrayList<>();

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public ConsoleUploadStatus getConsoleUploadStatus() {
        return consoleUploadStatus;
    }

    public void setConsoleUploadStatus(ConsoleUploadStatus consoleUploadStatus) {
        this.consoleUploadStatus = consoleUploadStatus;
    }

    /**
     * @return whether the components carry vulnerable methods (they were asked for and the plan
     *         allows them)
     */
    public boolean isVulnMethods() {
        return vulnMethods;
    }

    public void setVulnMethods(boolean vulnMethods) {
        this.vulnMethods = vulnMethods;
    }

    public Collection<LibraryMatchWithArtifactsApiModel> getComponents() {
        return components;
    }

    public void setComponents(List<LibraryMatchWithArtifactsApiModel> components) {
        this.components = components;
    }
}
