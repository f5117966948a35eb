package com.obbevia.scm.core;

/**
 * The kinds of source code host the agent works with.
 */
public enum SCMType {
    GIT,
    GITHUB,
    GITHUBENTERPRISE,
    STASH;

    /**
     * True for the hosts that speak the GitHub REST API.
     */
    public boolean isGitHubType() {
        return this == GITHUB || this == GITHUBENTERPRISE;
    }
}
