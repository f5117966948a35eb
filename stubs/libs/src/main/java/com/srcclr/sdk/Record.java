// Stand-in for the third-party SDK's com.srcclr.sdk.Record: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One record of a {@link Report}: the libraries found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Record {

    private List<Library> libraries = new ArrayList<>();

    public Collection<Library> getLibraries() {
        return libraries;
    }

    public void setLibraries(List<Library> libraries) {
        this.libraries = libraries;
    }
}
