/*
 * Holds one test's build system, its URI, an expected evidence count and a set of required system
 * items, all set once in the constructor and read back through getters; getRequires returns the
 * same set instance that was passed in.
 */
package com.obbevia.agent.tests;

import com.obbevia.util.system.SystemItem;

import java.net.URI;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

/**
 * Immutable representation of a test
 */
@Immutable
public final class TestDefinition {
    /**
     * Build tools a test can be run with.
     */
    public enum BuildSystem {
        GEM,
        GRADLE,
        MAVEN,
        NPM,
        PIP;
    }

    private final BuildSystem testType;
    private final URI testUrl;
    private final int evidenceCount;
    private final Set<SystemItem> requires;

    public TestDefinition(BuildSystem testType, URI testUrl, int evidenceCount, int vulnerableComponentCount, Set<SystemItem> requires) {
        this.testType = testType;
        this.testUrl = testUrl;
        this.evidenceCount = evidenceCount;
        this.requires = requires;
    }

    public BuildSystem getTestType() {
        return this.testType;
    }

    public URI getTestUrl() {
        return this.testUrl;
    }

    public int getEvidenceCount() {
        return evidenceCount;
    }

    public Set<SystemItem> getRequires() {
        return requires;
    }
}
