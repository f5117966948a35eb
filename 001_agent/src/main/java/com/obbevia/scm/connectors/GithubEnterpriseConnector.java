package com.obbevia.scm.connectors;

import com.obbevia.scm.core.SCMType;

import java.net.Proxy;

import org.apache.commons.lang3.StringUtils;

/**
 * A client of a GitHub Enterprise host, whose REST API is under {@code <scmUrl>/api/v3}.
 */
public class GithubEnterpriseConnector extends GithubConnector {

    /**
     * @param scmUrl the host's root URL, e.g. https://github.example.com
     * @param proxy the proxy to go through, or null
     */
    public GithubEnterpriseConnector(String scmUrl, Proxy proxy) {
        super(StringUtils.removeEnd(scmUrl, "/") + "/api/v3", proxy);
    }

    @Override
    public SCMType getConnectorType() {
        return SCMType.GITHUBENTERPRISE;
    }
}
