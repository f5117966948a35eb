/*
 * Forwards every log, fatal log and close call to each child stream in array order. A child that
 * throws is logged and skipped, so the remaining children still receive the event and the caller
 * never sees the exception.
 */
package com.obbevia.agent.util;

import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream that delegates logging events to two (or more) {@link LogStream LogStreams}.
 */
public class TeeLogStream implements ClosableLogStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(TeeLogStream.class);

    /**
     * Holds the varargs array as given; an empty array turns every call into a no-op.
     */
    private final LogStream[] children;

    public TeeLogStream(@Nonnull final LogStream... children) {
        this.children = children;
    }

    @Override
    public void log(String id, Stage stage, String message) {
        // A failure in one child does not stop delivery to the next.
        for (LogStream stream : children) {

            try {
                stream.log(id, stage, message);
            } catch (Exception e) {
                LOGGER.debug("Bogus log message for <<{}>>: message=<<{}>>", stream.getClass().getName(), message, e);
                LOGGER.error("Unable to transmit log message \"{}\" because {}", message, e.getMessage());
            }
        }
    }

    @Override
    public void logFatal(String id, Stage stage, String message, String details) {
        for (LogStream stream : children) {
            try {
                stream.logFatal(id, stage, message, details);
            } catch (Exception e) {
                LOGGER.debug("Bogus logFatal message for <<{}>>: message=<<{}>>", stream.getClass().getName(), message, e);
                LOGGER.error("Unable to transmit logFatal message \"{}\" because {}", message, e.getMessage());
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Only children that implement ClosableLogStream are closed; close errors are logged at
        // debug level and never thrown.
        for (LogStream stream : children) {
            try {
                if (stream instanceof ClosableLogStream) {
                    ((ClosableLogStream) stream).close();
                }
            } catch (Exception e) {
                LOGGER.debug("Unable to close stream {}", stream, e);
            }
        }
    }
}
