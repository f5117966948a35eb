/*
 * Picks the first of several candidate URLs that URLDeconstructor can parse for a given SCM type.
 */
package com.obbevia.agent.util;

import com.obbevia.scm.core.SCMType;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static class which contains a Task Test utility methods.
 */
public final class TaskAssert {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskAssert.class);

    public static URLDeconstructor getDeconstructorOrThrow(SCMType type, String... urls) {
        // The first URL that parses wins, and each failure is logged at debug level. An empty
        // array, or every URL failing, ends in IllegalArgumentException.
        for(String url : urls) {
            try {
                return new URLDeconstructor(type, url);
            } catch(Exception ex) {
                LOGGER.debug("Could not deconstruct URL: "+url, ex);
            }
        }
        throw new IllegalArgumentException("Could not deconstruct any supplied URLs: "+Arrays.toString(urls));
    }

}
