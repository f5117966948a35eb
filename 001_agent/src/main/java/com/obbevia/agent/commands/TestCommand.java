/*
 * Runs the "test" command, a self-check that prints the CLI version, system info and proxy status.
 * For each selected build system it then clones a sample repository, scans it, checks that
 * evidence was found and matches that evidence through MatchService. Each build-system flag comes
 * from a key of TESTS, and exec maps the flag name back to that key. Each step prints a
 * right-aligned label and then PASSED; a RuntimeException prints FAILED and moves on to the next
 * build system. Failures outside that per-test catch are printed once by execute rather than
 * thrown.
 */
package com.obbevia.agent.commands;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.MatchService;
import com.obbevia.agent.services.ScanContainer;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScanServiceConfig;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.tests.TestDefinition;
import com.obbevia.agent.util.PrintStreamLogStream;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.git.MetaGit;
import com.obbevia.engine.component.CollectionResult;
import com.obbevia.util.io.GitUtils;
import com.obbevia.util.io.renderers.ScanReport;
import com.obbevia.util.system.SystemInfo;
import com.obbevia.util.system.SystemInfoResults;
import com.obbevia.util.system.SystemItem;
import com.obbevia.util.system.SystemItemRequirementNotMetException;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import joptsimple.OptionDeclarer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCommand implements CommandLineVerb {
  private static final Logger LOGGER = LoggerFactory.getLogger(TestCommand.class);

  // Test repositories and expected results
  private final Map<TestDefinition.BuildSystem, TestDefinition> TESTS =
    ImmutableMap.of(
      TestDefinition.BuildSystem.GRADLE,
        new TestDefinition(
            TestDefinition.BuildSystem.GRADLE,
            URI.create("https://git.example/sample-org/test-java-gradle.git"),
            125,
            3,
            ImmutableSet.of(SystemItem.JAVA, SystemItem.GIT)),
      TestDefinition.BuildSystem.MAVEN,
        new TestDefinition(
            TestDefinition.BuildSystem.MAVEN,
            URI.create("https://git.example/sample-org/test-java-maven.git"),
            25,
            3,
            ImmutableSet.of(SystemItem.JAVA, SystemItem.GIT, SystemItem.MAVEN)),
      TestDefinition.BuildSystem.NPM,
        new TestDefinition(
            TestDefinition.BuildSystem.NPM,
            URI.create("https://git.example/sample-org/test-js-npm.git"),
            319,
            3,
            ImmutableSet.of(SystemItem.JAVA, SystemItem.GIT, SystemItem.NPM)),
      TestDefinition.BuildSystem.GEM,
        new TestDefinition(
            TestDefinition.BuildSystem.GEM,
            URI.create("https://git.example/sample-org/test-ruby-gem.git"),
            33,
            1,
            ImmutableSet.of(SystemItem.JAVA, SystemItem.GIT, SystemItem.BUNDLER)),
        TestDefinition.BuildSystem.PIP,
          new TestDefinition(
            TestDefinition.BuildSystem.PIP,
            URI.create("https://git.example/sample-org/test-python-pip.git"),
            11,
            0,
            ImmutableSet.of(SystemItem.JAVA, SystemItem.GIT, SystemItem.PYTHON, SystemItem.PIP)));

  private final ConfigService configService;
  private final PrintStream out;
  private final MatchService matchService;
  private final ScmActionService scmService;
  private final ScanService scanService;

  @Inject
  public TestCommand(
      ConfigService configService,
      MatchService matchService,
      ScmActionService scmService,
      ScanService scanService) {
    // Delegates with System.out as the output stream for every printed line.
    this(configService, matchService, scmService, scanService, System.out);
  }

  @VisibleForTesting private TestCommand(
      ConfigService configService,
      MatchService matchService,
      ScmActionService scmService,
      ScanService scanService,
      PrintStream out) {
    this.configService = configService;
    this.matchService = matchService;
    this.scanService = scanService;
    this.scmService = scmService;
    this.out = out;
  }

  @Override
  public String getCommandLineName() {
    return "test";
  }

  @Override
  public void registerOptions(OptionDeclarer options) {
    // One flag per TESTS key, named by lowercasing the enum name; e.g. GRADLE becomes --gradle.
    for (TestDefinition.BuildSystem test : TESTS.keySet()) {
      options.accepts(
        test.name().toLowerCase(),
        String.format("Perform a %s based test clone and scan operation", test.name())
      );
    }
  }

  @Override
  public void execute(Map<String, List<?>> options, List<String> args) {
    try {
      // Only option names matter and args are ignored. An exception escaping exec is logged at
      // debug level and printed as a single line, so no Exception leaves this method.
      exec(options.keySet());
    } catch (Exception ex) {
      LOGGER.debug("Couldn't perform system test", ex);
      out.println("Couldn't perform the system test: " + ex.getMessage());
    }
  }

  private void exec(Set<String> options) throws Exception {

    AgentConfig config = configService.getConfiguration();
    String myVersion = config.getVersion();

    out.printf("%nObbeVia CLI Version: %s%n", myVersion);

    SystemInfoResults sysInfo = SystemInfo.perform();
    out.printf("%n%s%n%n", sysInfo);

    // A proxy problem is only reported; the tests still run.
    if(!CommandUtils.checkProxySettings(config)){
      out.println("Could not reach your proxy.  Please check your proxy settings.");
    }

    // Only a notice: with no options the loop below runs zero times.
    if (options.isEmpty()) {
      out.println("No further tests will run due to the missing test-type option");
    }

    for (String option : options) {
      // The option name is uppercased back into the enum constant, e.g. npm to NPM. This matches
      // because registerOptions only accepts lowercased names of TESTS keys.
      TestDefinition test = TESTS.get(TestDefinition.BuildSystem.valueOf(option.toUpperCase()));
      String title = String.format("%s Test Scan (%s)",
                                   test.getTestType().name(),
                                   test.getTestUrl());

      out.println(title);
      // An underline of = as long as the title, made by padding an empty string.
      out.println(Strings.padEnd("", title.length(), '='));

      // Labels are right-aligned in 25 columns. Status strings are padded before printf expands
      // %n, so PASSED%n (8 characters) gets 2 leading spaces to reach 10.
      final int headerLength = 25;
      final int valueLength = 10;
      try {
        out.printf(Strings.padStart("Prerequisites:", headerLength, ' '));
        verifyPre(test, sysInfo);
        out.printf(Strings.padStart("PASSED%n", valueLength, ' '));


        // Clone time
        out.printf(Strings.padStart("Clone:", headerLength, ' '));

        final boolean showCompile = false;
        PrintStreamLogStream logStream = new PrintStreamLogStream(showCompile);
        // Clones the test repository with compile output suppressed on this log stream.
        final File scanRoot = scmService.clone(test.getTestUrl(), logStream);
        final MetaGit metaGit;
        try {
          // A metadata failure is rethrown as a FatalException naming the clone directory. Because
          // it is unchecked, it reaches the per-test catch and prints FAILED on the Clone step.
          metaGit = GitUtils.getGitMetaData(scanRoot, 1);
        } catch (Exception e) {
          throw new FatalException(String.format("Unable to collect git metadata from \"%s\": %s", scanRoot,
                                                 e.getMessage()), e);
        }

        out.printf(Strings.padStart("PASSED%n", valueLength, ' '));


        // Collect evidence time
        out.printf(Strings.padStart("Evidence Collection:", headerLength, ' '));

        // Only the agent config and scan directory are set; every other option keeps the builder's
        // default.
        final ScanServiceConfig scanConfig = new ScanServiceConfig.Builder()
            .withConfig(config)
            .withScanDir(scanRoot)
            .build();

        final ScanContainer scanContainer = scanService.performScan(scanConfig);

        final Optional<ScanReport> optReport = scanService.buildReport(scanConfig, scanContainer);
        if (!optReport.isPresent()) {
          throw new FatalException("Unable to perform Scan");
        }
        ScanReport report = optReport.get();
        Collection<Evidence> evidence = report.getEvidence();

        out.printf(Strings.padStart("PASSED%n", valueLength, ' '));


        // Verify evidence count
        out.printf(Strings.padStart("Evidence Count:", headerLength, ' '));

        // Fails only when a positive count is expected and nothing was found; any non-empty result
        // passes, and the actual size is printed.
        if (test.getEvidenceCount() > 0 && evidence.isEmpty()) {
            throw new RuntimeException(String.format("Evidence count mismatch!  Expected %s but found %s",
                                                   test.getEvidenceCount(), evidence.size()));
        }

        // Padding PASSED to 8 gives the same 2 leading spaces as the %n variants, with the count
        // added on the same line.
        out.printf(Strings.padStart("PASSED", 8, ' '));
        out.printf(" (found %s)%n",evidence.size());



        // Build the collection result
        out.printf(Strings.padStart("Platform Response:", headerLength, ' '));
        // The report's evidence is repackaged into a fresh CollectionResult with method support
        // off, then matched with the clone's git metadata.
        CollectionResult.Builder collectionBuilder =
            new CollectionResult.Builder().withMethodsSupported(false);

        for (Evidence e : evidence) {
          collectionBuilder.withEvidence(e);
        }
        final CollectionResult collectionResult = collectionBuilder.build();

        // Now match!
        matchService.match(scanConfig, collectionResult, false, metaGit, logStream);

        // The step passes whenever match returns without throwing.
        out.printf(Strings.padStart("PASSED%n", valueLength, ' '));

        out.printf("%n* %s Test Complete *%n%n", test.getTestType().name());

      } catch (RuntimeException ex) {
        // Only RuntimeExceptions are caught per test, so the next build system still runs; other
        // exceptions leave exec and end the whole command through execute's catch.
        LOGGER.debug("Kaboom", ex);
        out.printf(Strings.padStart("FAILED%n", valueLength, ' '));
        out.printf("%n* Couldn't perform %s test: %s *%n%n", test.getTestType(), ex.getMessage());
      }
    }
  }

  /**
   * Calls assess for each required item in turn; an exception from any item ends the loop and
   * fails the Prerequisites step.
   */
  private void verifyPre(TestDefinition test, SystemInfoResults sysInfo)
  throws SystemItemRequirementNotMetException {
    for (SystemItem req : test.getRequires()) {
      req.assess(sysInfo);
    }
  }
}
