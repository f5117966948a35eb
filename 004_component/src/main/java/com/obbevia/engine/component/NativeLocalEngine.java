/*
 * Runs each collector that supports the project root, merges their library graphs into one
 * container, and combines the results into a CollectionResult that also carries a line count.
 * Collectors run one after another in the set's iteration order, all writing into the same graph
 * builder.
 */
package com.obbevia.engine.component;

import com.google.common.collect.ImmutableSet;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.collectors.NativeCollector;
import com.obbevia.engine.component.linecount.LineCounter;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NativeLocalEngine implements ComponentEngine {
  private static final Logger LOGGER = LoggerFactory.getLogger(NativeLocalEngine.class);

  private final ImmutableSet<NativeCollector> collectors;
  private final LogStream logStream;
  private final File projectRoot;

  NativeLocalEngine(File projectRoot, ImmutableSet<NativeCollector> collectors, LogStream logStream, int maxPaths) {
    this.projectRoot = projectRoot;
    this.collectors = collectors;
    this.logStream = logStream;
  }

  @Override
  public String getName() {
    return "Native Local Engine";
  }

  @Override
  public CollectionResult collect() throws CollectionException {
    final CollectionResult.Builder resultBuilder = new CollectionResult.Builder();
    final LibraryGraphContainer.Builder graphBuilder = new LibraryGraphContainer.Builder();

    boolean isMethodsSupported = false;

    // The supports check is repeated for each collector here; an exception from collect is not
    // caught, so it propagates and ends the whole scan.
    for (NativeCollector collector : collectors) {
      if (collector.supports(projectRoot)) {
        logStream.log("com.srcclr.evidence.start", Stage.EVIDENCE_COLLECTION, "Scanning with " + collector.getName());
        graphBuilder.withGraphs(collector.collect(projectRoot).getGraphs());
        // The flag becomes true if any collector supports methods; once it is true, short-circuit
        // evaluation skips isMethodsSupported for the remaining collectors.
        isMethodsSupported = isMethodsSupported || collector.isMethodsSupported(projectRoot);
      }
    }

    resultBuilder.withMethodsSupported(isMethodsSupported);
    resultBuilder.withGraphs(graphBuilder.build());

    // Line counting is best-effort: any exception is logged and swallowed, which leaves the line
    // count null while the graphs are still returned.
    try {
      logStream.log("com.srcclr.evidence.line.counting.start", Stage.LINE_COUNTING, "Begin counting lines of code");
      resultBuilder.withLineCount(LineCounter.countLOC(projectRoot));
      logStream.log("com.srcclr.evidence.line.counting.end", Stage.LINE_COUNTING, "Done counting lines of code");
    } catch (Exception ex) {
      logStream.log("com.srcclr.evidence.line.counting.issue", Stage.LINE_COUNTING,
          "Couldn't count lines of code: " + ex.getMessage());
      LOGGER.info("Couldn't count lines of code", ex);
    }
    logStream.log("com.srcclr.evidence.end", Stage.EVIDENCE_COLLECTION, "Evidence collection completed.");

    return resultBuilder.build();
  }
}
