// Stand-in for the third-party SDK's com.srcclr.sdk.Library: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A library of a {@link Record} with its versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Library {

    private List<LibraryVersion> versions = new ArrayList<>();

    public Collection<LibraryVersion> getVersions() {
        return versions;
    }

    public void setVersions(List<LibraryVersion> versions) {
        this.versions = versions;
    }
}
