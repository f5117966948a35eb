package com.obbevia.api.data.artifact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LibraryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One matched piece of evidence: the evidence sent, the library it matched (null when none) and
 * the vulnerabilities (artifacts) affecting that library.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryMatchWithArtifactsApiModel {

    private Evidence evidence;
    private LibraryModel component;
    private List<LibraryArtifactApiModel> artifacts = new ArrayList<>();

    public Evidence getEvidence() {
        return evidence;
    }

    public void setEvidence(Evidence evidence) {
        this.evidence = evidence;
    }

    public LibraryModel getComponent() {
        return component;
    }

    public void setComponent(LibraryModel component) {
        this.component = component;
    }

    public List<LibraryArtifactApiModel> getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(List<LibraryArtifactApiModel> artifacts) {
        this.artifacts = artifacts;
    }
}
