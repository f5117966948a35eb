package com.obbevia.api.data.match;

/**
 * The outcome of storing a match's results on the platform.
 */
public enum ConsoleUploadStatus {
    SUCCESS,
    /** The agent's permissions forbid uploading this repository. */
    ACCESS_DENIED,
    /** Nothing was stored, because the query did not ask to persist. */
    NOT_PERSISTED,
    /** Storing failed on the platform. */
    FAILURE
}
