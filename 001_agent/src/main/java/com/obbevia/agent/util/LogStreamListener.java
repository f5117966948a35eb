/*
 * Prints engine log messages to standard output and fatal errors to standard error. Both methods
 * synchronize on the instance, so lines from concurrent callers do not interleave.
 */
package com.obbevia.agent.util;

import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;

import java.io.PrintStream;

public class LogStreamListener implements LogStream {
    
    private final boolean showCompile;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    
    public LogStreamListener(boolean showCompile) {
        this.showCompile=showCompile;
    }
    
    @Override
    public synchronized void log(String id, Stage stage, String message) {
        // Compilation messages get a COMPILE> prefix and are dropped unless showCompile is set;
        // every other id prints the bare message.
        switch(id) {
            case "com.srcclr.evidence.compilation":
                if(showCompile) out.printf("COMPILE> %s%n", message);
                break;
            default:
                out.printf("%s%n", message);
        }
    }

    @Override
    public synchronized void logFatal(String id, Stage stage, String message, String details) {
        err.printf("%n\t** A fatal error occurred: %s%n", message);
    }
    
}
