/*
 * Sets log4j levels and reshapes console output for the root logger and every current logger.
 * setRootLevel sets the root level and then calls setAppenderMinimum, which walks each appender,
 * descending into rewrite appenders. Console appenders other than STDERR get the new threshold, a
 * category and level prefix on their pattern, and a matching LevelRangeFilter minimum. Once debug
 * or trace mode is set, later calls to setRootLevel are ignored.
 */
package com.obbevia.agent.util;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.rewrite.RewriteAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.varia.LevelRangeFilter;

/**
 * Utility class for setting java logging levels and manipulating STDOUT formatting.
 */
public class LogLevelUtil {

    /**
     * Once true, the root level is locked for the rest of the process.
     */
    private static boolean debugMode;

    public static void setTraceMode() {
        debugRootLevel("ALL");
    }

    public static void setDebugMode() {
        debugRootLevel("DEBUG");
    }

    /**
     * The level is applied before the flag is set, so only the first mode call has effect:
     * setDebugMode then setTraceMode stays at DEBUG.
     */
    private static void debugRootLevel(final String levelName) {
        setRootLevel(levelName);
        debugMode = true;
    }

    public static void setRootLevel(final String levelName) {

        if (debugMode) {
            return;
        }

        // log4j's toLevel falls back to DEBUG for an unrecognised name.
        final Level toLevel = Level.toLevel(levelName);
        LogManager.getRootLogger().setLevel(toLevel);
        setAppenderMinimum(toLevel.toString());
    }

    public static void setLoggerLevel(final String category, final String levelName) {
        LogManager.getLogger(category).setLevel(Level.toLevel(levelName));
    }

    public static void setAppenderMinimum(final String levelName) {

        setAppenderMinimum(LogManager.getRootLogger().getAllAppenders(), levelName);

        // Appenders attached to non-root loggers are updated too.
        final Enumeration<?> en = LogManager.getCurrentLoggers();

        while (en.hasMoreElements()) {
            final Logger logger = (Logger) en.nextElement();
            setAppenderMinimum(logger.getAllAppenders(), levelName);
        }
    }

    private static void setAppenderMinimum(final Enumeration<?> appenders, final String levelName) {
        final Level toLevel = Level.toLevel(levelName);

        while (appenders.hasMoreElements()) {
            final Appender app = (Appender) appenders.nextElement();

            if (app instanceof RewriteAppender) {
                final RewriteAppender ra = (RewriteAppender)app;
                // Rewrite appenders are not changed themselves; only the appenders they wrap are.
                setAppenderMinimum(ra.getAllAppenders(), levelName);
                continue;
            }

            if (app instanceof ConsoleAppender) {
                final ConsoleAppender cons = (ConsoleAppender)app;
                // Console appenders whose name contains "STDERR" keep their threshold, layout and
                // filter.
                if (cons.getName().contains("STDERR")) {
                    continue;
                }

                cons.setThreshold(toLevel);

                final Layout layout = cons.getLayout();
                if (layout != null) {
                    try {
                        final PatternLayout pl = (PatternLayout)layout;
                        final String pattern = pl.getConversionPattern();
                        // The check stops repeated calls from adding the prefix twice: "%m%n"
                        // becomes "%c\t%-5p\t%m%n" once.
                        if (!pattern.startsWith("%c")) {
                            pl.setConversionPattern("%c\t%-5p\t" + pattern);
                        }
                    } catch (ClassCastException e) {
                        System.err.printf("Expected PatternLayout, found %s%n", layout.getClass().getName());
                    }
                }

                final Filter f = cons.getFilter();
                // Without this, a range filter would still drop events below its old minimum after
                // the threshold was lowered.
                if (f instanceof LevelRangeFilter) {
                    final LevelRangeFilter lrf = (LevelRangeFilter) f;
                    lrf.setLevelMin(toLevel);
                }
            }
        }
    }

    /**
     * Only static methods; not meant to be instantiated.
     */
    private LogLevelUtil() {
    }
}
