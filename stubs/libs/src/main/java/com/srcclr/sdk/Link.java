// Stand-in for the third-party SDK's com.srcclr.sdk.Link: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A hyperlink: relation name and target.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {

    private String rel;
    private String href;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
