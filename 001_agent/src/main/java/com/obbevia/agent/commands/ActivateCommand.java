/*
 * Activates the agent by trading a one-time token for configuration and installing a config file
 * built from it. The token comes from an environment variable or, if that is unset, from one line
 * typed on stdin. Anything longer than a UUID is rejected before any network call. The activation
 * service returns config text that is deserialized only to read the authorization value. That
 * value, the SCM type and the agent type then fill placeholders in a blank config from the config
 * service. The file is installed to the config-home location, or to the user home as a fallback,
 * and only then is the token acknowledged.
 */
package com.obbevia.agent.commands;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.config.ConfigException;
import com.obbevia.agent.services.AgentActivationService;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.scm.core.SCMType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import joptsimple.OptionDeclarer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivateCommand implements CommandLineVerb {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActivateCommand.class);
    public static final String VERB = "activate";

    /**
     * When this environment variable is set, its value is used as the token untrimmed and no
     * prompt is shown; a set but empty value still counts as present.
     */
    private static final String TOKEN_ENV = "SRCCLR_ACTIVATION";

    private final AgentActivationService activationService;
    private final ConfigService configService;

    @Inject
    public ActivateCommand(
            AgentActivationService activationService,
            ConfigService configService) {
        this.activationService = activationService;
        this.configService = configService;
    }

    @Override
    public void execute(Map<String, List<?>> options, List<String> args) {
        Optional<String> tokenOpt;
        try {
            // An IOException while reading stdin ends activation as a FatalException wrapping the
            // cause.
            tokenOpt = readEnvLine(TOKEN_ENV, "Activation Token: ");
        }
        catch (IOException ioe) {
            throw new FatalException("Unable to read in the activation token", ioe);
        }

        // readLine yields absent at end of input or on a blank line, so pressing Enter alone lands
        // here.
        if (!tokenOpt.isPresent()) {
            throw new FatalException("Did not receive any activation text");
        }

        String token = tokenOpt.get();

        // The activation token is never longer than a UUID
        if (token.length() > "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".length()) {
            // Reached for a token of 37 characters or more: the template is 36 characters, so a
            // full UUID passes.
            throw new FatalException(
                    String.format("%n%nActivation token should be the text from the new Agent screen,%n" +
                                    "  *not* the Regenerate Token text, which is what it appears you have entered%n%n" +
                                    "If you have the Regenerate Token text, open your \"%s\" file and replace%n" +
                                    "  the \"agentAuthorization:\" value in that file.%n",
                            "agent.yml"),
                    1);
        }

        // Exchange our token for our configuration information
        Optional<AgentActivationService.AgentActivationDetails> configOpt = activationService.activateAndGetConfig(token);

        // Nothing has been written yet, so an absent result leaves no file behind.
        if (!configOpt.isPresent()) {
            throw new FatalException("Unable to acquire configuration from the ObbeVia API");
        }

        AgentActivationService.AgentActivationDetails details = configOpt.get();

        AgentConfig agentConfig;

        // The config text is parsed only to read the authorization value, and try-with-resources
        // closes the reader.
        try (StringReader reader = new StringReader(details.configFileContents)) {
            agentConfig = configService.deserialize(reader);
        }

        String authToken = agentConfig.getAgentAuthorization();

        // A blank value aborts before the blank config is created, so no config file is produced.
        if (StringUtils.isBlank(authToken)) {
            throw new FatalException("Activation configuration did not provide agent authentication",
                    2);
        }

        // Fills the three placeholders in each string it is handed and passes null through. For
        // example, "auth: @BEARER@" becomes "auth: " followed by the authorization value, and a
        // null scmType makes @SCM_TYPE@ become GIT's enum name.
        Function<String, String> replacer = new Function<String, String>() {
            @Nullable
            @Override
            public String apply(@Nullable String input) {
                if (null == input) {
                    return null;
                }

                String result = input;

                for (Map.Entry<String, String> entry : ImmutableMap.of("@BEARER@",    authToken,
                                                                   "@SCM_TYPE@",  Optional.fromNullable(details.scmType).or(SCMType.GIT).name(),
                                                                   "@AGENT_TYPE@", details.agentType)
                                                               .entrySet()) {
                    // String.replace swaps every occurrence of the placeholder, not just the
                    // first.
                    result = result.replace(entry.getKey(), entry.getValue());
                }

                return result;
            }
        };

        // The returned file is what the shutdown hook below watches and what relocation later
        // installs.
        final File tmp = configService.createBlankConfig(replacer);

        // In case things go wrong, we add a shutdown hook to delete the file
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                // The hook runs at every JVM exit, not only on failure, and acts only if the file
                // still exists at this path at that moment.
                if (tmp.exists()) {
                    if (!tmp.delete()) {
                        System.err.printf("WARNING: Unable to delete temporary config \"%s\"%n" +
                                "Please try to remove it, as it contains your agent credentials%n", tmp);
                    }

                    // Printed whenever the file was found, whether or not the delete worked.
                    System.err.printf(
                            "Error while trying to relocate config.%n" +
                            "Please try again (the token is still good for a short while longer).%n");
                }
            }
        }));

        LOGGER.debug("Created temporary agent configuration in \"{}\"...", tmp);

        // Order matters: a failed installation throws a FatalException, so the token is
        // acknowledged only after a config file was installed somewhere.
        testConfigCorrectness(details);
        relocateTempConfigFile(tmp);
        publishSuccessfulInstallation(token);

        printGettingStartedText();
    }

    /**
     * An unrecognized agent type is only logged; activation carries on.
     */
    private void testConfigCorrectness(AgentActivationService.AgentActivationDetails details) {
        final String agentType = details.agentType;

        switch (agentType) {
        case "CLI":
        case "GRADLE":
        case "JENKINS":
        case "MAVEN":
            break;
        default:
            LOGGER.error("Unrecognized Agent Type \"{}\"", agentType);
        }
    }

    /**
     * Installs the file into the config-home location, and on a ConfigException retries into the
     * user's home directory under the same file name; a second failure is fatal.
     */
    private void relocateTempConfigFile(File configFile) {
        // Move the temporary file into the config home
        File homeDir = new File(System.getProperty("user.home"));
        // Built up front but used only by the fallback path and its warning.
        File homeDirFile = new File(homeDir, configFile.getName());

        ConfigService.ConfigFileLocations into = ConfigService.ConfigFileLocations.HOME;

        File srcclrHomeFile = into.getFile();

        // Try the config home first, and then fall back to the user home if we need to
        LOGGER.debug("Relocating \"{}\" to \"{}\"", configFile, srcclrHomeFile);

        boolean ok;

        try {
            configService.installConfigFile(configFile, into);
            ok = true;
        }
        catch (ConfigException ce) {
            LOGGER.debug("Unable to move file", ce);
            System.err.printf(
                "Unable to relocate temp config file to \"%s\": %s%n" +
                "Trying fallback strategy.%n", srcclrHomeFile, ce.getMessage());
            ok = false;
        }

        // The warning asks the user to move the config-home file aside, since the new file lands
        // in the home directory instead.
        if (!ok) {
            System.err.printf(
                "!! %n" +
                "!! %n" +
                "!! Relocating file to your home directory: \"%s\"%n" +
                "!! Please move \"%s\" out of the way to use the new config file.%n" +
                "!! %n" +
                "!! %n",
                homeDirFile, srcclrHomeFile);

            // Fall back to the user's home directory

            try {
                configService.installConfigFile(configFile, homeDirFile);
            }
            catch (ConfigException ce) {
                // Only happens if both locations fail
                throw new FatalException("Unable to relocate config to your home directory.\n" +
                        "Feel free to try \"activate\" again", ce, 1);
            }
        }
    }

    /**
     * Acknowledges the token with the activation service once the config is installed.
     */
    private void publishSuccessfulInstallation(String token) {
        activationService.ackToken(token);
    }

    private void printGettingStartedText() {
        System.out.printf(
                "%n" +
                "Now, scan a remote or local repository:%n" +
                "  `srcclr scan --url https://github.com/<you>/<repo>`%n" +
                "  `srcclr scan ~/path`%n" +
                "%n" +
                "For continuous scanning within your build system, run:%n" +
                "  `srcclr server`%n" +
                "%n" +
                "Docs and help are available at https://help.vendor.example%n" +
                "You can drop us a line at hello@vendor.example too. We'd love to hear from you.%n");
    }

    @Override
    public String getCommandLineName() {
        return VERB;
    }

    @Override
    public void registerOptions(OptionDeclarer ignored) {
        // This command takes no options
    }

    /**
     * The environment variable wins over stdin; the prompt is printed only when it is unset.
     */
    private Optional<String> readEnvLine(String envVar, String prompt) throws IOException {
        String env = System.getenv(envVar);

        if (env != null) {
            return Optional.of(env);
        }

        return readLine(prompt, true);
    }

    // Reads a line from stdin
    private Optional<String> readLine(String prompt, boolean trim) throws IOException {
        System.out.print(prompt);

        // (The stdin reader is not closed, so that further readers can be used
        //  to get at later inputs.)
        BufferedReader lineReader = new BufferedReader(new InputStreamReader(System.in));

        // readLine returns null at end of input, and isBlank counts null, empty and
        // whitespace-only lines as absent. Trimming happens after that check, so "  abc  " yields
        // "abc".
        String line = lineReader.readLine();

        if (StringUtils.isBlank(line)) {
            return Optional.absent();
        }

        return Optional.of(trim ? line.trim() : line);
    }
}
