/*
 * Holds string keys that tag log events for each engine stage: config loading, evidence
 * collection, matching and discovery, SCM staging, collection counting and line counting. Most
 * stages use a start, end and issue key.
 */
package com.obbevia.engine.common.logging;

public final class LogEvents {

    // Engine config loading
    public static final String ENGINE_CONFIG_START = "com.srcclr.engineconfig.start";
    public static final String ENGINE_CONFIG_ISSUE = "com.srcclr.engineconfig.issue";
    public static final String ENGINE_CONFIG_END = "com.srcclr.engineconfig.end";
    public static final String ENGINE_CONFIG_ERROR = "com.srcclr.engineconfig.error";

    // Evidence collection
    public static final String EVIDENCE_COLLECTION_START = "com.srcclr.evidence.start";
    public static final String EVIDENCE_COLLECTION_END = "com.srcclr.evidence.end";
    public static final String EVIDENCE_COLLECTION_ISSUE = "com.srcclr.evidence.issue";
    public static final String EVIDENCE_COLLECTION_INFO = "com.srcclr.evidence.info";

    // Evidence matching
    public static final String EVIDENCE_MATCHING_START = "com.srcclr.matching.start";
    public static final String EVIDENCE_MATCHING_END = "com.srcclr.matching.end";
    public static final String EVIDENCE_MATCHING_ISSUE = "com.srcclr.matching.issue";

    // Evidence discovered
    public static final String EVIDENCE_DISCOVERED = "com.srcclr.evidence.discovered";
    /**
     * The discovery keys share the evidence prefix with the collection keys, so a filter on that
     * prefix also picks them up.
     */
    public static final String EVIDENCE_COMPILE_OUTPUT = "com.srcclr.evidence.compilation";
    public static final String EVIDENCE_PACKAGE_MANAGER = "com.srcclr.evidence.pacakge";

    // Scm staging
    public static final String SCM_STAGING_START = "com.srcclr.evidence.scm.start";
    public static final String SCM_STAGING_END = "com.srcclr.evidence.scm.end";
    public static final String SCM_STAGING_ISSUE = "com.srcclr.evidence.scm.issue";

    // Evidence collection stage counting
    public static final String CLASS_COLLECTING = "com.srcclr.evidence.class.collecting";
    public static final String FILE_COLLECTING = "com.srcclr.evidence.files.collecting";

    /**
     * The line counting keys live under the evidence prefix as well, with start, end and issue
     * suffixes like the other stages.
     */
    public static final String LINE_COUNTING_START = "com.srcclr.evidence.line.counting.start";
    public static final String LINE_COUNTING_END = "com.srcclr.evidence.line.counting.end";
    public static final String LINE_COUNTING_ISSUE = "com.srcclr.evidence.line.counting.issue";
}
