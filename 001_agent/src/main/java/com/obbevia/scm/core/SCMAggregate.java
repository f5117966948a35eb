package com.obbevia.scm.core;

/**
 * A collection of repositories on a source code host: a GitHub organization or a Bitbucket Server
 * project (its key).
 */
public class SCMAggregate {

    private String name;

    public SCMAggregate() {
    }

    public SCMAggregate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
