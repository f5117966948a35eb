/*
 * Parses Gemfile.lock text into a GemfileDotLock by reading it line by line as a small state
 * machine. Each line's leading spaces give an indentation level, and the pair of current mode and
 * indentation picks an Endpoint from a map. The endpoint gets the trimmed line and its 1-based
 * number, may fill the shared GemfileDotLock.Builder, and may move to the next mode. Specs are
 * collected in a pending GemSpec.Builder that is committed when the next spec starts, the GEM
 * section ends, or getLockFile() is called, so parse() must run first.
 */
package com.obbevia.engine.component.gem;

import com.google.common.collect.Maps;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Example of a Gemfile.lock:
 *
 * GEM
 *   remote: https://rubygems.org/
 *   specs:
 *     rdoc (3.12.2)
 *     rspec (1.3.2)
 *
 * PLATFORMS
 *   x86-mswin32-60
 *   ruby
 *
 * DEPENDENCIES
 *   rails (= 2.3.5)
 *   rdoc
 *   rspec
 *
 * Since we're handling a semi-structured file, here's an overview
 * of the modes and indentation levels:
 *
 *
 * START:NONE (move into GEM)
 * GEM:TWO (remote/specs begins here)
 * GEM:FOUR (a GemSpec is encoded here)
 * GEM:SIX (a transitive is encoded here)
 * GEM:NONE (Move into PLATFORMS)
 * PLATFORMS:TWO (a platform is encoded here)
 * PLATFORMS:NONE (move into DEPENDENCIES)
 * DEPENDENCIES:TWO (a dependency is encoded here)
 * DEPENDENCIES:NONE (move into BUNDLED WITH)
 * BUNDLED WITH:NONE (no handler)
 *
 * As we process, our goal is to populate a GemfileDotLock.Builder instance.
 *
 * In a GEM:TWO instance, for instance, we'd check if the line begins with "remote"
 * and let GemHeader call this.builder.withRemote(...)
 *
 */
@NotThreadSafe
public final class GemfileDotLockParser {
  private enum Mode {
    START, GEM, PLATFORMS, DEPENDENCIES, BUNDLED_WITH;
  }

  private enum Indentation {
    NONE, TWO, FOUR, SIX;
  }

  /**
   * Matches a whole trimmed line: a name of word characters, dots, underscores or hyphens, an
   * optional space and an optional parenthesized version. "rdoc (3.12.2)" gives version 3.12.2,
   * "rails (= 2.3.5)" gives "= 2.3.5", and "rdoc" leaves version null. Any other trailing text,
   * such as "!", fails the match.
   */
  private static final Pattern GEM_SPEC_PATTERN = Pattern.compile(
      "(?<name>[\\.\\_\\-\\w]+)\\s?(?:\\((?<version>.+?)\\))?");

  private static final Logger LOGGER = LoggerFactory.getLogger(
      GemfileDotLockParser.class.getName());

  private static final String SIX_SPACES = "      ";
  private static final String TWO_SPACES = "  ";
  private static final String FOUR_SPACES = "    ";

  /**
   * Keyed by formatKey strings; a key with no entry, such as any line in BUNDLED WITH mode or a
   * four-space line under DEPENDENCIES, is only logged.
   */
  private final Map<String, Endpoint> endpoints = Maps.newHashMap();
  private final String contents;

  private Mode currentMode = Mode.START;
  private final GemfileDotLock.Builder builder = new GemfileDotLock.Builder();

  /**
   * Non-null only between a matched four-space GEM line and the next commit.
   */
  private GemSpec.Builder gemSpecBuilder;

  public GemfileDotLockParser(String contents) {
    this.contents = contents;
    endpoints.put(formatKey(Mode.START, Indentation.NONE),
        new GemStart());
    endpoints.put(formatKey(Mode.GEM, Indentation.TWO),
        new GemHeader());
    endpoints.put(
        formatKey(Mode.GEM, Indentation.FOUR),
        new GemItem());
    endpoints.put(formatKey(Mode.GEM, Indentation.SIX),
        new GemSubItem());
    endpoints.put(formatKey(Mode.GEM, Indentation.NONE),
        new Platforms());
    endpoints.put(formatKey(Mode.PLATFORMS, Indentation.TWO),
        new PlatformItem());
    endpoints.put(formatKey(Mode.PLATFORMS, Indentation.NONE),
        new Dependencies());
    endpoints.put(formatKey(Mode.DEPENDENCIES, Indentation.TWO),
        new DependencyItem());
    endpoints.put(formatKey(Mode.DEPENDENCIES, Indentation.NONE),
        new BundledWithItem());
  }

  /**
   * Return the GemfileDotLock produced from parsing the Gemfile.lock.
   */
  public GemfileDotLock getLockFile() {
    // Commits the last spec when the text ended inside the GEM section with no later non-indented
    // line.
    closeGemSpecBuilder(); // Ensure the builder is closed
    return builder.build();
  }


  public void parse() throws IOException {
    BufferedReader reader = new BufferedReader(new StringReader(contents));
    String line = reader.readLine();
    int lineNumber = 1;
    while(line != null) {
      Indentation i = Indentation.NONE;
      // The longest prefix is checked first, since a six-space line also starts with four and two
      // spaces; eight spaces count as SIX and three as TWO.
      if (line.startsWith(SIX_SPACES)){
        i = Indentation.SIX;
      } else if (line.startsWith(FOUR_SPACES)) {
        i = Indentation.FOUR;
      } else if (line.startsWith(TWO_SPACES)) {
        i = Indentation.TWO;
      }

      Endpoint e = endpoints.get(formatKey(currentMode, i));
      if(e != null) {
        e.exec(line.trim(), lineNumber);
      } else {
        LOGGER.debug("Couldn't find endpoint for mode " + formatKey(currentMode, i));
      }

      lineNumber += 1;
      line = reader.readLine();
    }
  }

  private void closeGemSpecBuilder() {
    if(gemSpecBuilder != null) {
      this.builder.withGem(gemSpecBuilder.build());
      gemSpecBuilder = null;
    }
  }

  /**
   * Underscores become spaces, so BUNDLED_WITH yields "BUNDLED WITH:NONE".
   */
  private String formatKey(Mode m, Indentation i) {
    return String.format("%s:%s",  m.toString().replace("_", " "), i);
  }

  /**
   * Handles a single trimmed line for one mode and indentation level.
   */
  private interface Endpoint {
    public void exec(String value, Integer lineNumber);
  }

  /**
   * Any non-indented first line moves into GEM mode, whatever its text; it is not checked for the
   * word GEM.
   */
  private class GemStart implements Endpoint  {
    @Override
    public void exec(String value, Integer lineNumber) {
      LOGGER.debug("Entering the GEM section.");
      currentMode = Mode.GEM;
    }
  }

  private class GemHeader implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      // For "remote: X" the prefix is removed and the rest trimmed, leaving X.
      if(value.startsWith("remote")) {
        String remote = value.replace("remote:", "").trim();
        builder.withRemote(remote);
        LOGGER.debug("Setting remote to " + remote);
      } else if(value.startsWith("specs")) {
        // Ignore! We don't really care.
        LOGGER.debug("Ready for specs section");
      } else {
        LOGGER.debug("Unknown line: " + value);
      }
    }
  }

  private class GemItem implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      // The previous spec is committed before matching, so it is kept even if this line fails to
      // match.
      closeGemSpecBuilder();
      final Matcher m = GEM_SPEC_PATTERN.matcher(value);
      if(m.matches()) {
        LOGGER.debug("Preparing a new GemSpec for " + value);
        gemSpecBuilder = new GemSpec.Builder();

        gemSpecBuilder.withCoordinates(
            new Coordinates.Builder()
              .withCoordinateType(CoordinateType.GEM)
              .withCoordinate1(m.group("name"))
              .withVersion(m.group("version"))
              .build())
        .withLineNumber(lineNumber);
      } else {
        LOGGER.info("Could not match value " + value);
      }
    }
  }

  private class GemSubItem implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      // Adds to the spec opened by the most recent matched four-space line.
      final Matcher m = GEM_SPEC_PATTERN.matcher(value);
      if(m.matches()) {
        gemSpecBuilder.withTransitive(
            new Coordinates.Builder()
              .withCoordinateType(CoordinateType.GEM)
              .withCoordinate1(m.group("name"))
              .withVersion(m.group("version"))
              .build());
      } else {
        LOGGER.info("Could not match input " + value);
      }
    }
  }

  /**
   * Handles every non-indented line in GEM mode. A blank line between sections commits the pending
   * spec but leaves the mode unchanged, and only the exact text PLATFORMS moves on.
   */
  private class Platforms implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      closeGemSpecBuilder();
      if (value.equals("PLATFORMS")) {
        LOGGER.debug("Entering the PLATFORMS section.");
        currentMode = Mode.PLATFORMS;
      }
    }
  }

  private class PlatformItem implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      // Platform names are stored as trimmed, without pattern matching.
      builder.withPlatform(value);
    }
  }

  private class Dependencies implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      closeGemSpecBuilder();
      if(value.equals("DEPENDENCIES")) {
        LOGGER.debug("Entering the DEPENDENCIES section.");
        currentMode = Mode.DEPENDENCIES;
      }
    }
  }

  /**
   * The version here is the requirement text inside the parentheses, not a locked version.
   */
  private class DependencyItem implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      final Matcher m = GEM_SPEC_PATTERN.matcher(value);
      if(m.matches()) {
        LOGGER.debug("Adding depdendency " + value);
        builder.withDependencies(
            new Coordinates.Builder()
              .withCoordinateType(CoordinateType.GEM)
              .withCoordinate1(m.group("name"))
              .withVersion(m.group("version"))
              .build(),
            lineNumber);
      } else {
        LOGGER.info("Could not match input " + value);
      }
    }
  }

  private class BundledWithItem implements Endpoint {
    @Override
    public void exec(String value, Integer lineNumber) {
      // Any non-indented line in DEPENDENCIES mode, a blank one included, ends that section, and
      // later lines find no endpoint.
      currentMode = Mode.BUNDLED_WITH;
      LOGGER.debug("Found " + value);
    }
  }
}
