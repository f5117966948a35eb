/*
 * Parses the agent's command line and runs the chosen verb. apply wraps dispatchVerbOptions and
 * turns every kind of failure into a stderr message and a process exit. dispatchVerbOptions splits
 * the leading dash arguments from the command name and parses them with the shared static global
 * parser. It checks help first, then applies insecure and config before handling version, and
 * finds the CommandLineVerb whose name equals the command. runVerb gives that verb a fresh parser
 * for its own options, requires a configuration for every verb but activate, and passes the option
 * map and leftover arguments to execute.
 */
package com.obbevia.agent;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.obbevia.agent.commands.CommandLineVerb;
import com.obbevia.agent.config.ConfigException;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.LicenseException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import joptsimple.BuiltinHelpFormatter;
import joptsimple.HelpFormatter;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EntryPointImpl implements EntryPoint {

  private static final Logger LOGGER = LoggerFactory.getLogger(EntryPointImpl.class);

  /**
   * Built once in the static block and shared by argument parsing and by displayHelp.
   */
  private static final OptionParser globalOptParser = new OptionParser();
  static {
    registerOptions(globalOptParser);
    // Unknown leading flags are kept as non-option arguments instead of raising OptionException.
    globalOptParser.allowsUnrecognizedOptions();
  }

  /**
   * Also drives the global section of the help text. Only --config takes a value, and joptsimple
   * converts it to a File.
   */
  static void registerOptions(OptionParser declarer) {
    declarer
      .accepts("config", "Read in an additional config file")
      .withRequiredArg()
      .ofType(File.class);

    declarer
      .accepts("help", "Displays this option and command summary");

    declarer
      .accepts("insecure", "Suppress the file permission check");

    declarer
      .accepts("version", "Print the current version and exit");
  }

  /**
   * Example: "ObbeVia Agent/<version> (<vendor>/<java version>; arch=... timezone=...)". Only
   * the Java version and vendor fall back to "UNKNOWN".
   */
  private static String getUserAgent(final String version){
    final String osName = System.getProperty("os.name");
    final String osVersion = System.getProperty("os.version");
    final String osArch = System.getProperty("os.arch");
    final String userLanguage = System.getProperty("user.language");
    final String userTZ = System.getProperty("user.timezone");
    final String javaVersion = System.getProperty("java.runtime.version", System.getProperty("java.version", "UNKNOWN"));
    final String jvmVendor = System.getProperty("java.vm.vendor", System.getProperty("java.vm.specification.vendor", "UNKNOWN"));
    final String osTuple = String.format(
      "(%s/%s; arch=\"%s\" name=\"%s\" version=\"%s\" language=\"%s\" timezone=\"%s\")",
      jvmVendor, javaVersion,
      osArch, osName, osVersion,
      userLanguage, userTZ);

    return String.format("ObbeVia Agent/%s %s", version, osTuple);
  }

  private final ConfigService configService;
  /**
   * Null until determineVersionAndLatest runs, which only happens on the --version path.
   */
  private String currentVersion;
  /**
   * Every verb bound in the component; both dispatch and help iterate it in the set's own order.
   */
  private final Collection<CommandLineVerb> verbBeans;
  private final ConsoleVersionService versionService;

  @Inject
  public EntryPointImpl(ConfigService configService, ConsoleVersionService versionService, Set<CommandLineVerb> verbBeans) {
    this.configService = configService;
    this.verbBeans = verbBeans;
    this.versionService = versionService;
  }


  @Override
  public void apply(final String[] args) {
    try {
      dispatchVerbOptions(args);
    } // Malformed Command Line(s)
    catch (OptionException optEx) {
      // Rewrites the message so the option reads as typed. For example "Option config ..." becomes
      // "--config option ...", while a one-letter name x gets "-x option ". \Q..\E makes the
      // option name match literally, and only the first option found in the message is rewritten.
      final List<String> options = optEx.options();
      String msg = optEx.getMessage();
      for (String opt : options) {
        if (msg.matches("^Option \\Q" + opt + "\\E .*")) {
          final String prefix = opt.length() == 1 ? "-" : "--";
          final String fqOpt = String.format("%s%s option ", prefix, opt);
          msg = msg.replaceFirst("^Option \\Q" + opt + "\\E ", fqOpt);
          break;
        }
      }
      System.err.printf("Command Error: %s%n", msg);
      System.exit(1);
    } // Configuration File(s) Issue
    catch (LicenseException | ConfigException ex) {
      LOGGER.debug("Sending ConfigException stacktrace to .debug", ex);
      LOGGER.error(ex.getMessage());
      System.exit(1);
    } // FatalException (that's the end of the application)
    catch (FatalException ex) {
      // The exception goes last so SLF4J logs it as the throwable, while resultCode fills the
      // placeholder.
      LOGGER.debug("Exiting with {}", ex.resultCode, ex);

      // If it has a message, print it
      System.err.println(ex.getMessage());

      // Exit with the exception's result code
      System.exit(ex.resultCode);
    }
    catch (Exception ex) {
      LOGGER.debug("Console boot-up failure", ex);
      // Shows only the innermost cause's message; the full stack trace goes to the debug log.
      System.err.printf("An error occurred when initializing: %s%n", Throwables.getRootCause(ex).getMessage());
      System.exit(1);
    }
  }

  /**
   * Applies the global flags and runs the command named on the command line.
   *
   * @param args Full Command Line flags passed in
   * @throws IOException if the help text cannot be written
   */
  void dispatchVerbOptions(@Nonnull final String[] args) throws IOException {
    // Split out verb and args
    String command = null;

    final List<String> argList = Lists.newArrayList(args);
    final List<String> globalArgList = new ArrayList<>();
    // Leading "-" arguments are global. The first other argument is the command, and everything
    // after it goes to the verb. Example: [--insecure, scan, --json] gives global [--insecure],
    // command "scan" and verb args [--json]. "--config FILE" takes the next argument as its value.
    for (Iterator<String> it = argList.iterator(); it.hasNext();) {
      final String arg = it.next();
      it.remove();
      if (!arg.startsWith("-")) {
        command = arg;
        break;
      }
      globalArgList.add(arg);
      // Moves the value after --config into the global args so it is not mistaken for the command.
      // A trailing --config reaches the parser with no value, and "--config=FILE" stays a single
      // argument.
      if (arg.equals("--config") && it.hasNext()) {
        globalArgList.add(it.next());
        it.remove();
      }

    }
    final String[] globalArgs = globalArgList.toArray(new String[globalArgList.size()]);
    // Everything after the command goes to the verb unchanged, including arguments that look like
    // global flags.
    final String[] commandArgs = argList.toArray(new String[argList.size()]);

    final OptionSet globalOptSet = globalOptParser.parse(globalArgs);
    final Map<String, List<?>> globalOpts = optionSetToMap(globalOptSet);

    final PrintStream helpStream = System.err;

    // Help Always Wins
    if (globalOpts.containsKey("help")) {
      // Returns without running anything, even when a command was also named.
      displayHelp(null, helpStream);
      return;
    }

    if (globalOpts.containsKey("verbose-user-agent")) {
      System.setProperty("http.agent", getUserAgent(currentVersion));
    }

    if (globalOpts.containsKey("insecure")) {
      // insecure and config are applied before --version and before any verb reads the
      // configuration.
      configService.setInsecureConfigFileMode(true);
    }

    if (globalOpts.containsKey("config")) {
      final List<File> files = (List<File>) globalOpts.get("config");
      configService.addExtraConfigFiles(files);
    }

    // Handled before the command check, so --version works without a command.
    if (globalOpts.containsKey("version")) {
      determineVersionAndLatest();
      System.out.printf("Version: %s%n", currentVersion);
      return;
    }

    // Missing any command bails
    if (command == null) {
      displayHelp("ERROR: Please specify a Command", helpStream);
      // The process ends here, so command is non-null from this point on.
      System.exit(1);
    }

    // If the main verbs match (specific action sub-handling belongs with each CommandLineVerb)
    CommandLineVerb verb = null;
    // Holds the names checked before a match; when nothing matches it holds every verb's name for
    // the error text.
    final List<String> commandLineNames = new ArrayList<>(verbBeans.size());
    for (CommandLineVerb clv : verbBeans) {
      final String clName = clv.getCommandLineName();
      if (command.equals(clName)) {
        LOGGER.debug("Executing {} with {}", command, clv.getClass().getName());
        verb = clv;
        break;
      }
      commandLineNames.add(clName);
    }

    // Otherwise show help and exit with an error
    if (verb == null) {
      displayHelp(String.format("Expected one of: %s%n",
          StringUtils.join(commandLineNames, ", ")), helpStream);
      System.exit(1);
    }

    runVerb(verb, commandArgs);
  }

  void runVerb(@Nonnull final CommandLineVerb verb,
               @Nonnull final String[] commandArgs) {
    // A fresh parser per call, so a verb's options never mix with another verb's or with the
    // global flags.
    final OptionParser parser = new OptionParser();
    verb.registerOptions(parser);

    final OptionSet verbOpts;
    try {
      verbOpts = parser.parse(commandArgs);
    }
    catch (OptionException ex) {
      // A --help among the verb arguments prints just that verb's usage. It then throws a
      // FatalException with an empty message, which apply prints as a blank line before exiting.
      if (ex.options().contains("help")) {
        try {
          printVerbUsage(verb, System.err);
        }
        catch (IOException e) {
          throw new FatalException("Unable to display help due to an I/O failure", e);
        }
        throw new FatalException(""); // Just exit (no message necessary)
      }
      // Any other option error propagates to apply, which reformats and reports it.
      throw ex;
    }
    // Not displaying help, hand it off to the cmdletVerb
    final Map<String,List<?>> optionMap = optionSetToMap(verbOpts);
    // nonOptionArguments is typed List<?>, hence the per-element cast.
    final List<String> rest = coerceRemainingOptions(verbOpts.nonOptionArguments());

    // The dump is built only when debug logging is enabled.
    if (LOGGER.isDebugEnabled()) {
      final StringBuilder sb = new StringBuilder();
      sb.append("verbOpts = {\n");
      for (String option : optionMap.keySet()) {
        sb.append(String.format("  KEY:%s := %s%n", option, optionMap.get(option)));
      }
      sb.append("}\n");
      sb.append("left-overs = ").append(rest);

      LOGGER.debug("Verb Options := {}", sb);
    }

    // Every verb except activate needs an existing configuration; the message points users to
    // activate to create one.
    if (!"activate".equals(verb.getCommandLineName()) &&
      configService.getConfiguration() == null) {
      System.err.printf(
        "Unable to locate a config file%n" +
          "Please visit https://console.example to create a new Agent%n" +
          "  then run `srcclr activate' to create a configuration file just for you.%n");
      System.exit(1);
    }

    verb.execute(optionMap, rest);
  }

  /**
   * Prints an optional header, the global options and then each verb's usage sorted by the verb
   * comparator; a null or blank header is skipped.
   */
  private void displayHelp(final String helpHeader, @Nonnull final PrintStream to) throws IOException {
    if (StringUtils.isNotBlank(helpHeader)) {
      to.println(helpHeader);
    }

    // USAGE:
    globalOptParser.formatHelpWith(getHelpFormatter());
    globalOptParser.printHelpOn(to);
    to.println();

    // USAGE Plus Verbs
    final List<CommandLineVerb> verbs = new ArrayList<>(verbBeans);
    Collections.sort(verbs, new CommandLineVerb.CommandLineVerbComparator());
    for (CommandLineVerb verb : verbs) {
      printVerbUsage(verb,to);
    }
  }

  /**
   * Builds a throwaway parser only to render the verb's options, using the same 160-column
   * formatter as the global help.
   */
  private void printVerbUsage(@Nonnull final CommandLineVerb verb,
                              @Nonnull final PrintStream to) throws IOException {
    final String command = verb.getCommandLineName();
    final OptionParser parser = new OptionParser();
    parser.formatHelpWith(getHelpFormatter());
    verb.registerOptions(parser);
    to.printf("Command: \"%s\"%n", command);
    parser.printHelpOn(to);
    to.println();
    to.flush();
  }

  /**
   * Stores the running version and prints an update alert when a newer release is known. For
   * example, current 1.2.0 and latest 1.3.0 print the alert, while equal versions print nothing.
   * It returns silently when the current version is DEFAULT_VERSION or either string fails
   * semantic-version parsing. When no latest version is reported, DEFAULT_VERSION stands in for
   * it.
   */
  private void determineVersionAndLatest() {
    currentVersion = versionService.getConsoleVersion();

    // Compare against the latest released version
    final String latestVersion = versionService.getLatestVersion()
                                               .or(ConsoleVersionService.DEFAULT_VERSION);

    if (!ConsoleVersionService.DEFAULT_VERSION.equals(currentVersion)) {
      final Version current;
      try {
        current = Version.valueOf(currentVersion);
      }
      catch (Exception e) {
        LOGGER.debug("Unexpected current version \"{}\"", currentVersion, e);
        return;
      }

      final Version latest;
      try {
        latest = Version.valueOf(latestVersion);
      } catch (Exception e) {
        LOGGER.debug("Unexpected latest version \"{}\"", latestVersion, e);
        return;
      }
      if (latest.greaterThan(current)) {
        System.err.printf("##srcclr UPDATE ALERT version \"%s\" is released. Please update.%n",
                          latest);
      }
    }
  }

  /**
   * Casts each non-option argument to a String.
   */
  @Nonnull
  private static List<String> coerceRemainingOptions(@Nonnull final List<?> rest) {
    final List<String> result = new ArrayList<>(rest.size());
    for (Object o : rest) {
      final String s;
      try {
        // A null element casts without error and is added as null; a non-String element ends the
        // run with status 1.
        s = (String) o;
      } catch (ClassCastException e) {
        LOGGER.debug("Expected String, found <{}>{}",
                     null == o ? "NULL" : o.getClass().getName(),
                     o, e);
        throw new FatalException("Unexpected error parsing command-line flags: " + e.getMessage(), e, 1);
      }
      result.add(s);
    }
    return result;
  }

  /**
   * Keys are option names, so every alias of a spec shares one values list: a spec with
   * ['h','help'] yields keys h and help. Only options present on the command line appear, and
   * flags without a value map to an empty list, so callers test with containsKey.
   */
  private static Map<String, List<?>> optionSetToMap(final OptionSet optionSet) {
    final Map<String, List<?>> results = new HashMap<>(optionSet.specs().size());
    for (OptionSpec<?> spec : optionSet.specs()) {
      // If it wasn't specified on the command line don't interpret it
      if (!optionSet.has(spec)) {
        continue;
      }
      final List<String> options = spec.options();
      final List<?> values = optionSet.valuesOf(spec);
      // Since options are likely ['h','help'] etc ...
      for (String option : options) {
        results.put(option, values);
      }
    }
    return results;
  }

  /**
   * Help lines wrap at 160 columns, with 2 spaces between an option and its description.
   */
  private HelpFormatter getHelpFormatter() {
    final int optionToTextPadding = 2;
    final int width = 160;

    return new BuiltinHelpFormatter(width, optionToTextPadding);
  }
}
