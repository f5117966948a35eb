package com.obbevia.engine.common.logging;

/**
 * The stage of a scan a log event belongs to.
 */
public enum Stage {
    ENGINE_CONFIGURATION,
    EVIDENCE_COLLECTION,
    EVIDENCE_MATCHING,
    LINE_COUNTING
}
