package com.obbevia.scm.core;

/**
 * A collection of repositories on a source code host: a GitHub organization or a Bitbucket Server
 * project (its key).
 */
public class SCMAggregate {

    private final String name;

    public SCMAggregate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
