// Stand-in for the third-party SDK's com.srcclr.sdk.LibraryVersion: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One version of a {@link Library} with its links.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryVersion {

    private List<Link> links = new ArrayList<>();

    public Iterable<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
