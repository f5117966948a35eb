/*
 * Starts the agent. It strips --trace and --debug from the arguments and maps them to log levels,
 * then makes sure the user config directory exists and can be entered. Finally it assembles the
 * Dagger component and passes the remaining arguments to its EntryPoint. Because the log flags are
 * removed wherever they appear, neither the global nor the verb parser ever sees them.
 */
package com.obbevia.agent;

import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.util.LogLevelUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

  /**
   * Creates the user directory when it is absent, where a failed mkdirs only prints a warning. It
   * throws IllegalStateException when the path exists but is not a directory or cannot be entered,
   * and that exception propagates out of main.
   */
  private static Logger verifyPermissionsOrThrow() {
    File dir = ConfigService.USER_PATH;

    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        System.err.printf("Unable to create \"%s\" which is a bad sign%n",
                          dir);
      }
    }
    else {
      if (!dir.isDirectory()) {
        throw new IllegalStateException(String.format("Expected \"%s\" to be a directory%n",
                                                      dir));
      }
      if (!dir.canExecute()) {
        throw new IllegalStateException(String.format("Expected \"%s\" to be a navigable directory%n",
                                                      dir));
      }
    }

    // Deliberate System Property Injection
    final String[] loggingEnvNames = {"SRCCLR_AGENT_LOGGING", "SRCCLR_LOGGING"};
    // Both variables are checked in order, so SRCCLR_LOGGING overrides SRCCLR_AGENT_LOGGING when
    // both are set.
    for (String envName : loggingEnvNames) {
      final String loggingConfig = System.getenv(envName);
      if (StringUtils.isNotBlank(loggingConfig)) {
        System.setProperty("log4j.configuration", loggingConfig);
      }
    }

    // The logging properties above are set before this logger is requested.
    return LoggerFactory.getLogger(EntryPoint.class);
  }

  public static void main(String[] args) throws Exception {
    final List<String> argv = new ArrayList<>(Arrays.asList(args));
    // Only the first occurrence is removed, so a repeated --trace stays in the arguments.
    int tracePos = argv.indexOf("--trace");

    final boolean isTraceLogging = tracePos != -1;
    if (isTraceLogging) {
      argv.remove(tracePos);
    }

    int debugPos = argv.indexOf("--debug");
    final boolean isDebugLogging = debugPos != -1;
    if (isDebugLogging) {
      argv.remove(debugPos);
    }

    if (isTraceLogging || isDebugLogging) {
      // Enable log4j internal debugging
      System.setProperty("log4j.debug", "true");
      System.setProperty("log4j.configDebug", "true");
    }

    final Logger logger = verifyPermissionsOrThrow();
    if (isTraceLogging || isDebugLogging) {
      final String logLevel;
      // Trace wins when both flags are given.
      if (isTraceLogging) {
        logLevel = "TRACE";
        LogLevelUtil.setTraceMode();
      }
      else {
        logLevel = "DEBUG";
        LogLevelUtil.setDebugMode();
      }
      LogLevelUtil.setLoggerLevel("com.obbevia", logLevel);
      LogLevelUtil.setAppenderMinimum(logLevel);
    }

    // SWAP to the trimmed list
    args = argv.toArray(new String[argv.size()]);

    EntryPoint entryPoint;
    try {
      entryPoint = DaggerMainApp.create().getEntryPoint();
    } catch (Exception e) {
      System.err.println("Unable to assemble component configuration");
      logger.debug("Dagger boot failure", e);
      System.exit(1);
      // Never reached at run time, but it lets the compiler treat entryPoint as assigned
      // afterwards.
      return;
    }
    entryPoint.apply(args);
  }
}
