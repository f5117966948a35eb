/*
 * Implements LogStream with both methods ignoring their arguments, so nothing is recorded.
 */
package com.obbevia.engine.common.logging;

public class NoopLogStream implements LogStream {
    @Override
    public void log(String id, Stage stage, String message) {
        // no-op
    }

    @Override
    public void logFatal(String id, Stage stage, String message, String details) {
        // no-op
    }
}
