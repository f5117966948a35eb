/*
 * Formats a command as its name plus its space-joined arguments and writes the same message to
 * both the logger and the log stream at the evidence collection stage.
 */
package com.obbevia.engine.component;

import com.google.common.base.Joiner;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;

import java.util.List;

import org.slf4j.Logger;

public final class Utils {

  public static void logExecutable(String name, List<String> commands, Logger logger, LogStream logStream) {
    final String logMessage = String.format("Running %s with [%s]", name, Joiner.on(" ").join(commands));
    logger.info(logMessage);
    logStream.log("com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION, logMessage);
  }

  private Utils() {

  }
}
