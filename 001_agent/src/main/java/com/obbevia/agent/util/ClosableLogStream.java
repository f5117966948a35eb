/*
 * Adds AutoCloseable to LogStream so a stream can be closed, or opened in try-with-resources.
 */
package com.obbevia.agent.util;

import com.obbevia.engine.common.logging.LogStream;

public interface ClosableLogStream extends LogStream, AutoCloseable {

}
