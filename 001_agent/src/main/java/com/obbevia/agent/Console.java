/*
 * Parses the agent's command line and runs one command. apply wraps dispatchVerbOptions and turns
 * each kind of failure into a message on standard error and a process exit status.
 * dispatchVerbOptions reads the global flags with a shared static parser and handles help,
 * insecure mode, extra config files and version. It then takes the first leftover argument as the
 * command name and matches it against the injected verbs. runVerb parses the remaining arguments
 * with a parser that holds only that verb's options, requires a loaded configuration unless the
 * verb is named activate, and executes it.
 */
package com.obbevia.agent;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Throwables;
import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.config.ConfigException;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import joptsimple.BuiltinHelpFormatter;
import joptsimple.HelpFormatter;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class Console implements ConsoleApp {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(Console.class);
  
  /**
   * Built once in the static block and shared by every instance; displayHelp also sets its help
   * formatter before printing.
   */
  private static final OptionParser globalOptParser = new OptionParser();
  
  static {
    registerOptions(globalOptParser);
    // Options the global parser does not know are kept as non-option arguments instead of failing,
    // so verb-specific flags reach the verb's own parser in runVerb.
    globalOptParser.allowsUnrecognizedOptions();
  }
  
  static void registerOptions(OptionParser declarer) {
    declarer.accepts("config", "Read in an additional config file").withRequiredArg().ofType(File.class);
    declarer.accepts("help", "Displays this option and command summary");
    declarer.accepts("insecure", "Suppress the file permission check");
    declarer.accepts("version", "Print the current version and exit");
  }
  
  /**
   * Builds a string like ObbeVia Agent/1.2.3 (vendor/runtime; arch="..." ...) from system
   * properties. The Java version and vendor fall back to a second property and then to UNKNOWN,
   * while the other properties are inserted as found, possibly null.
   */
  private static String getUserAgent(final String version) {
    
    String osName = System.getProperty("os.name");
    String osVersion = System.getProperty("os.version");
    String osArch = System.getProperty("os.arch");
    String userLanguage = System.getProperty("user.language");
    String userTZ = System.getProperty("user.timezone");
    String javaVersion = System.getProperty("java.runtime.version", System.getProperty("java.version", "UNKNOWN"));
    String jvmVendor = System.getProperty("java.vm.vendor",
        System.getProperty("java.vm.specification.vendor", "UNKNOWN"));
    
    String osTuple = String.format("(%s/%s; arch=\"%s\" name=\"%s\" version=\"%s\" language=\"%s\" timezone=\"%s\")",
        jvmVendor,
        javaVersion,
        osArch,
        osName,
        osVersion,
        userLanguage,
        userTZ);
    
    return String.format("ObbeVia Agent/%s %s",
        version,
        osTuple);
  }
  
  private final ConfigService configService;
  /**
   * Stays null until determineVersionAndLatest runs, which happens only for the version flag.
   */
  private String currentVersion;
  private final Collection<CommandLineVerb> verbBeans;
  private final ConsoleVersionService versionService;
  
  @Inject
  public Console(final ConfigService configService,
      final Set<CommandLineVerb> verbBeans,
      final ConsoleVersionService versionService) {
    this.configService = configService;
    this.verbBeans = verbBeans;
    this.versionService = versionService;
  }
  
  /**
   * The catch order gives option errors, config errors and FatalException their own output ahead
   * of the generic handler, which prints only the root cause message. Every path except
   * FatalException exits with status 1.
   */
  public void apply(final String[] args) {
    
    try {
      this.dispatchVerbOptions(args);
    } catch (OptionException optEx) {
      List<String> options = optEx.options();
      String msg = optEx.getMessage();
      for (String opt : options) {
        // The \Q..\E quoting makes the option name literal in the regex. For example, a message
        // starting with Option config becomes --config option ..., and a one-letter name v gets a
        // single hyphen; only the first matching option is rewritten.
        if (msg.matches("^Option \\Q" + opt + "\\E .*")) {
          // Show the option name with its hyphen prefix
          String prefix = opt.length() == 1 ? "-" : "--";
          String fqOpt = String.format("%s%s option ", prefix, opt);
          msg = msg.replaceFirst("^Option \\Q" + opt + "\\E ", fqOpt);
          break;
        }
      }
      System.err.printf("Command Error: %s%n", msg);
      System.exit(1);
    } catch (ConfigException ex) {
      LOGGER.debug("Sending ConfigException stacktrace to .debug", ex);
      LOGGER.error(ex.getMessage());
      System.exit(1);
    } catch (FatalException ex) {
      LOGGER.debug("Exiting with {}", ex.resultCode, ex);
      System.err.println(ex.getMessage());
      System.exit(ex.resultCode);
    } catch (Exception ex) {
      LOGGER.debug("Console boot-up failure", ex);
      System.err.printf("An error occurred when initializing: %s%n", Throwables.getRootCause(ex).getMessage());
      System.exit(1);
    }
  }
  
  /**
   * This is the main flow control point
   */
  void dispatchVerbOptions(@Nonnull final String[] args) throws IOException {
    
    // Parse the global opts
    final OptionSet globalOptSet = Console.globalOptParser.parse(args);
    // The keys here are exactly the options that were given, so containsKey tests presence even
    // for flags that take no values.
    final Map<String, List<?>> globalOpts = optionSetToMap(globalOptSet);
    final PrintStream helpStream = System.err;
    
    // Help is checked first, so it wins over every other global flag and nothing else is applied.
    if (globalOpts.containsKey("help")) {
      this.displayHelp(null, helpStream);
      return;
    }
    
    if (globalOpts.containsKey("verbose-user-agent")) {
      System.setProperty("http.agent", getUserAgent(currentVersion));
    }
    
    // Consume the --insecure global
    if (globalOpts.containsKey("insecure")) {
      // This is set before any verb runs, because runVerb reads the configuration through the same
      // service.
      this.configService.setInsecureConfigFileMode(true);
    }
    
    if (globalOpts.containsKey("config")) {
      // The cast holds because the config option was declared with ofType(File.class).
      final List<File> files = (List<File>) globalOpts.get("config");
      this.configService.addExtraConfigFiles(files);
    }
    
    if (globalOpts.containsKey("version")) {
      // This must run before the print below, since it is what fills currentVersion.
      this.determineVersionAndLatest();
      System.out.printf("Version: %s%n", currentVersion);
      return;
    }
    
    final List<String> nonOptionArgs = Console.coerceRemainingOptions(globalOptSet.nonOptionArguments());
    final List<String> remainder = new ArrayList<>(nonOptionArgs);
    
    // System.exit stops the run here, which keeps remove(0) below from seeing an empty list.
    if (remainder.isEmpty()) {
      this.displayHelp("ERROR: Please specify a Command", helpStream);
      System.exit(1);
    }
    
    // Only one command is supported in the current arrangement
    final String command = remainder.remove(0);
    // Everything after the command name goes to the verb, including flags the global parser did
    // not recognise.
    final String[] commandArgs = remainder.toArray(new String[remainder.size()]);
    
    // Find the the correct Command instance by the command line name
    CommandLineVerb verb = null;
    final List<String> commandLineNames = new ArrayList<>(this.verbBeans.size());
    for (final CommandLineVerb clv : this.verbBeans) {
      final String clName = clv.getCommandLineName();
      if (command.equals(clName)) {
        LOGGER.debug("Executing {} with {}", command, clv.getClass().getName());
        verb = clv;
        break;
      }
      // Names are collected only for verbs that did not match, so when nothing matches the list
      // holds every verb name for the error message.
      commandLineNames.add(clName);
    }
    
    if (verb == null) {
      this.displayHelp(String.format("Expected one of: %s%n", StringUtils.join(commandLineNames, ", ")), helpStream);
      System.exit(1);
    }
    
    runVerb(verb, commandArgs);
  }
  
  void runVerb(@Nonnull final CommandLineVerb verb, @Nonnull final String[] commandArgs) {
    
    // A fresh parser per call holds only this verb's options and does not allow unrecognised ones,
    // so an unknown flag raises an OptionException that apply reports.
    final OptionParser parser = new OptionParser();
    verb.registerOptions(parser);
    final OptionSet verbOpts = parser.parse(commandArgs);
    
    final Map<String, List<?>> optionMap = optionSetToMap(verbOpts);
    final List<String> rest = coerceRemainingOptions(verbOpts.nonOptionArguments());
    
    // The dump is built only when debug logging is on, which avoids the string work otherwise.
    if (LOGGER.isDebugEnabled()) {
      final StringBuilder sw = new StringBuilder();
      sw.append("verbOpts = {\n");
      for (final String option : optionMap.keySet()) {
        sw.append(String.format("  KEY:%s := %s%n", option, optionMap.get(option)));
      }
      sw.append("}\n");
      sw.append("left-overs = ").append(rest.toString());
      LOGGER.debug("Verb Options := {}", sw);
    }
    
    // Every verb except activate needs a loaded configuration. activate is exempt because it is
    // the command the message tells the user to run to create one.
    if (!"activate".equals(verb.getCommandLineName()) && this.configService.getConfiguration() == null) {
      System.err.printf(
          "Unable to locate a config file%n" +
              "Please visit https://portal.example to create a new Agent%n" +
              "  then run `srcclr activate' to create a configuration file just for you.%n"
          );
      System.exit(1);
    }

    verb.execute(optionMap, rest);
  }
  
  private void displayHelp(final String helpHeader, final @Nonnull PrintStream to) throws IOException {
    
    if (StringUtils.isNotBlank(helpHeader)) {
      to.println(helpHeader);
    }
    
    globalOptParser.formatHelpWith(getHelpFormatter());
    globalOptParser.printHelpOn(to);
    to.println();
    
    // The verbs are copied before sorting so the injected collection is left untouched, and the
    // comparator sets the listing order.
    final List<CommandLineVerb> verbs = new ArrayList<>(this.verbBeans);
    Collections.sort(verbs, new CommandLineVerb.CommandLineVerbComparator());
    for (final CommandLineVerb verb : verbs) {
      printVerbUsage(verb, to);
    }
  }
  
  private void printVerbUsage(@Nonnull final CommandLineVerb verb, @Nonnull final PrintStream to) throws IOException {
    
    final String command = verb.getCommandLineName();
    // Each verb gets its own parser, so its options print apart from the global ones and from
    // other verbs.
    final OptionParser parser = new OptionParser();
    parser.formatHelpWith(getHelpFormatter());
    verb.registerOptions(parser);
    
    to.printf("Command: \"%s\"%n", command);
    
    parser.printHelpOn(to);
    to.println();
    to.flush();
  }
  
  private void determineVersionAndLatest() {
  
    this.currentVersion = this.versionService.getConsoleVersion();
    
    // When the service returns no latest version, DEFAULT_VERSION is used in its place.
    final String latestVersion = this.versionService.getLatestVersion().or(ConsoleVersionService.DEFAULT_VERSION);
    
    // No update alert when running version 0.0.0
    if (ConsoleVersionService.DEFAULT_VERSION.equals(this.currentVersion)) {
      return;
    }
  
    Version current;
    Version latest;
    
    // A current or latest version that is not valid semantic versioning is only logged at debug
    // level, and no alert is shown.
    try {
      current = Version.valueOf(this.currentVersion);
    } catch (final Exception e) {
      LOGGER.debug("Unexpected current version \"{}\"", this.currentVersion, e);
      return;
    }
    
    try {
      latest = Version.valueOf(latestVersion);
    } catch (final Exception e) {
      LOGGER.debug("Unexpected latest version \"{}\"", latestVersion, e);
      return;
    }
    
    // Only a strictly newer release triggers the alert, e.g. latest 1.3.0 against current 1.2.9;
    // equal versions print nothing.
    if (latest.greaterThan(current)) {
      System.err.printf("##srcclr UPDATE ALERT version \"%s\" is released. Please update.%n", latest);
    }
  }
  
  @Nonnull
  private static List<String> coerceRemainingOptions(final @Nonnull List<?> rest) {
    // Copies each non-option argument as a String. A null element passes the cast and is added as
    // null, while any other type ends the run through FatalException with status 1.
    final List<String> result = new ArrayList<>(rest.size());
    for (final Object o : rest) {
      final String s;
      try {
        s = (String) o;
      } catch (final ClassCastException e) {
        LOGGER.debug("Expected String, found <{}>{}", null == o ? "NULL" : o.getClass().getName(), o, e);
        throw new FatalException("Unexpected error parsing command-line flags: " + e.getMessage(), e, 1);
      }
      result.add(s);
    }
    return result;
  }
  
  private static Map<String, List<?>> optionSetToMap(final OptionSet optionSet) {
    
    // Every alias of a spec maps to the same values list, so a lookup by any synonym finds it;
    // specs that were not given are skipped.
    final Map<String, List<?>> results = new HashMap<>(optionSet.specs().size());
    for (final OptionSpec<?> spec : optionSet.specs()) {
      if (!optionSet.has(spec)) {
        continue;
      }
      
      final List<String> options = spec.options();
      final List<?> values = optionSet.valuesOf(spec);
      
      for (final String option : options) {
        results.put(option, values);
      }
    }
    return results;
  }
  
  /**
   * Gives 160-column help output with two spaces between an option and its description.
   */
  private HelpFormatter getHelpFormatter() {
    final int optionToTextPadding = 2;
    final int width = 160;
    return new BuiltinHelpFormatter(width, optionToTextPadding);
  }
}
