/*
 * Prints log events to standard output and fatal events to standard error.
 */
package com.obbevia.agent.util;

import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;

import java.io.PrintStream;

public class PrintStreamLogStream implements LogStream {

    private final boolean showCompile;
    /**
     * The streams are captured when the object is built, so later System.setOut calls do not
     * affect it.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    public PrintStreamLogStream(final boolean showCompile) {
        this.showCompile = showCompile;
    }

    @Override
    public synchronized void log(final String id, Stage stage, final String message) {
        switch (id) {
            case "com.srcclr.evidence.compilation":
                // Unlike LoggerLogStream, compilation messages are dropped entirely when
                // showCompile is false.
                if (showCompile) {
                    out.printf("COMPILE> %s%n", message);
                }
                break;

            default:
                out.printf("%s%n", message);
        }
    }

    @Override
    public synchronized void logFatal(String id, Stage stage, String message, String details) {
        // Only the message is printed; details are not shown.
        err.printf("%n\t** A fatal error occurred: %s%n", message);
    }
}
