/*
 * Writes log events to an SLF4J logger at info level, and fatal events at error level.
 */
package com.obbevia.agent.util;

import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;

import org.slf4j.Logger;

public class LoggerLogStream implements LogStream {

    private final boolean showCompile;
    private final Logger logger;

    public LoggerLogStream(final Logger toLogger, final boolean showCompile) {
        logger = toLogger;
        this.showCompile = showCompile;
    }

    @Override
    public synchronized void log(final String id, Stage stage, final String message) {
        final String prefix;

        // Compilation output is logged either way; showCompile only adds the "COMPILE> " prefix.
        switch (id) {
            case "com.srcclr.evidence.compilation":
                prefix = showCompile ? "COMPILE> " : "";
                break;
            default:
                prefix = "";
        }

        logger.info("{}{}", prefix, message);
    }

    @Override
    public synchronized void logFatal(String id, Stage stage, String message, String details) {
        // Only the message is logged; id, stage and details are left out.
        logger.error("** A fatal error occurred: {}", message);
    }
}
