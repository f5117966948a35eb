/*
 * Carries one match request: git metadata, a scan id, the evidence list, three flags and a line
 * count. The Builder gathers these values, and build() passes them to the same private creator
 * Jackson uses, which copies the evidence into an ImmutableList. The getters expose the names the
 * creator reads, so isVulnMethods, isPublicMethods and isPersist serialise as vulnMethods,
 * publicMethods and persist.
 */
package com.obbevia.api.data.match;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.git.MetaGit;

import java.util.List;

/**
 * A request to match evidence against the platform's libraries (POST /match).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class MatchQuery {

    public static class Builder {
        private MetaGit metaGit;
        private String scanId;
        /**
         * Starts as an empty list, so a query built without withEvidence sends no evidence rather
         * than failing in the copy.
         */
        private List<Evidence> evidence = ImmutableList.of();
        private boolean vulnMethods;
        private boolean publicMethods;
        private Long linesOfCode;
        private boolean persist;

        public Builder withMetaGit(MetaGit metaGit) {
            this.metaGit = metaGit;
            return this;
        }

        public Builder withScanId(String scanId) {
            this.scanId = scanId;
            return this;
        }

        /**
         * The list is stored as given and copied only at build(), so changes to it before build()
         * are included and later ones are not.
         */
        public Builder withEvidence(List<Evidence> evidence) {
            this.evidence = evidence;
            return this;
        }

        /**
         * Ask for the vulnerable methods of each matched library.
         */
        public Builder requestVulnMethods(boolean vulnMethods) {
            this.vulnMethods = vulnMethods;
            return this;
        }

        /**
         * Ask for the public methods of each matched library.
         */
        public Builder requestPublicMethods(boolean publicMethods) {
            this.publicMethods = publicMethods;
            return this;
        }

        public Builder withLinesOfCode(Long linesOfCode) {
            this.linesOfCode = linesOfCode;
            return this;
        }

        /**
         * Store the results on the platform.
         */
        public Builder persist(boolean persist) {
            this.persist = persist;
            return this;
        }

        /**
         * Fails with a NullPointerException if the evidence list, or any element in it, is null,
         * because ImmutableList.copyOf rejects nulls.
         */
        public MatchQuery build() {
            return new MatchQuery(metaGit, scanId, evidence, vulnMethods, publicMethods, linesOfCode, persist);
        }
    }

    private final MetaGit metaGit;
    private final String scanId;
    private final ImmutableList<Evidence> evidence;
    private final boolean vulnMethods;
    private final boolean publicMethods;
    private final Long linesOfCode;
    private final boolean persist;

    /**
     * Boolean properties absent from the JSON bind as false, and scanId, metaGit and linesOfCode
     * stay null; a missing evidence property makes the read fail in the copy below.
     */
    @JsonCreator
    private MatchQuery(@JsonProperty("metaGit") MetaGit metaGit,
                       @JsonProperty("scanId") String scanId,
                       @JsonProperty("evidence") List<Evidence> evidence,
                       @JsonProperty("vulnMethods") boolean vulnMethods,
                       @JsonProperty("publicMethods") boolean publicMethods,
                       @JsonProperty("linesOfCode") Long linesOfCode,
                       @JsonProperty("persist") boolean persist) {
        this.metaGit = metaGit;
        this.scanId = scanId;
        this.evidence = ImmutableList.copyOf(evidence);
        this.vulnMethods = vulnMethods;
        this.publicMethods = publicMethods;
        this.linesOfCode = linesOfCode;
        this.persist = persist;
    }

    public MetaGit getMetaGit() {
        return metaGit;
    }

    public String getScanId() {
        return scanId;
    }

    /**
     * Returns the ImmutableList itself, so any attempt to change it throws
     * UnsupportedOperationException.
     */
    public List<Evidence> getEvidence() {
        return evidence;
    }

    public boolean isVulnMethods() {
        return vulnMethods;
    }

    public boolean isPublicMethods() {
        return publicMethods;
    }

    public Long getLinesOfCode() {
        return linesOfCode;
    }

    public boolean isPersist() {
        return persist;
    }
}
