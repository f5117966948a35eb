/*
 * Jackson bean for one affected component's version ranges; the list starts empty, so a reply
 * without versionRanges yields no ranges, and unknown fields are skipped.
 */
package com.obbevia.api.data.artifact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A component a vulnerability affects, with its affected version ranges.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtifactComponent {

    private List<VersionRange> versionRanges = new ArrayList<>();

    public Collection<VersionRange> getVersionRanges() {
        return versionRanges;
    }

    public void setVersionRanges(List<VersionRange> versionRanges) {
        this.versionRanges = versionRanges;
    }
}
