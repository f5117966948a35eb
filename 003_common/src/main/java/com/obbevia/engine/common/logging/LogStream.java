package com.obbevia.engine.common.logging;

/**
 * An interface to the log stream associated with a scan.
 */
public interface LogStream {
    void log(String id, Stage stage, String message);
    /**
     * Beyond the message, this also takes a details string.
     */
    void logFatal(String id, Stage stage, String message, String details);
}
