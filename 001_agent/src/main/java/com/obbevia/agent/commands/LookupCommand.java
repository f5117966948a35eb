/*
 * Handles the lookup verb: validates library coordinate options, sends them as a one-node library
 * graph to the registry lookup endpoint, and prints the reply as indented JSON. Execution first
 * lowers logging to warnings, demands a pro license and requires the --json flag. It then checks
 * required options, adds the second coordinate only for Maven, and maps the type string to a
 * CoordinateType. An IOException during the call is logged rather than thrown, while a non-200
 * reply is fatal.
 */
package com.obbevia.agent.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Joiner;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.LicenseService;
import com.obbevia.agent.util.LogLevelUtil;
import com.obbevia.api.client.Client;
import com.obbevia.api.client.Response;
import com.srcclr.sdk.CoordinateType;
import com.srcclr.sdk.Coords;
import com.srcclr.sdk.LibraryGraph;
import com.srcclr.sdk.LibraryGraphContainer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import joptsimple.OptionDeclarer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LookupCommand implements CommandLineVerb {
    private static final Logger LOGGER = LoggerFactory.getLogger(LookupCommand.class);
    /**
     * Shared mapper whose indenting output produces the printed JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final String JSON_OPTION = "json";

    private static final String COORD1      = "coord1";
    private static final String COORD2      = "coord2";
    private static final String VERSION     = "version";
    private static final String PLATFORM    = "platform";
    private static final String TYPE        = "type";

    private final ConfigService configService;
    private final LicenseService licenseService;
    /**
     * Reads "gem, maven, npm, pypi" and is used in the help text and in the unknown-type error.
     */
    private final String permittedTypesCsv;
    /**
     * Captured once at construction, so this singleton keeps the stream that was System.out at
     * that time.
     */
    private final PrintStream out;

    @Inject
    public LookupCommand(ConfigService configService,
                         LicenseService licenseService) {
        this.configService = configService;
        this.licenseService = licenseService;
        this.permittedTypesCsv = Joiner.on(", ").join(
                "gem", "maven", "npm", "pypi");
        this.out = System.out;
    }

    @Override
    public String getCommandLineName() {
        return "lookup";
    }

    @Override
    public void registerOptions(OptionDeclarer options) {
        // Text shown in help for non-option arguments; execute never reads args.
        options.nonOptions(String.format("[PREMIUM FEATURE]%nVisit https://www.vendor.example/pricing to learn more"));
        options.accepts(JSON_OPTION, "Write the JSON data to standard out");
        options.accepts(TYPE, "One of "+ permittedTypesCsv).withRequiredArg().ofType(String.class);
        options.accepts(COORD1, "The groupId or module name").withRequiredArg().ofType(String.class);
        options.accepts(COORD2, "The artifactId (Maven only)").withRequiredArg().ofType(String.class);
        options.accepts(VERSION, "The library version").withRequiredArg().ofType(String.class);
        options.accepts(PLATFORM, "The library platform, if any").withRequiredArg().ofType(String.class);
    }

    @Override
    public void execute(Map<String, List<?>> options, List<String> args) {
        // Only log warnings and errors
        LogLevelUtil.setRootLevel("WARN");
        // Runs before any option is checked, so the license check comes ahead of every usage
        // error.
        licenseService.mustBePro();

        String type;
        String coord1;
        String coord2;
        String version;
        String platform;

        // --json is mandatory; no other output form is offered.
        if (!options.containsKey(JSON_OPTION)) {
            throw new FatalException(
                    String.format("Please use --%s as part of the %s command.",
                            JSON_OPTION, getCommandLineName()));
        }

        // Reports every missing required option at once; coord2 and platform are checked
        // separately below.
        ensureOptions(options, TYPE, COORD1, VERSION);

        type = (String) options.get(TYPE).get(0);
        coord1 = (String) options.get(COORD1).get(0);
        version = (String) options.get(VERSION).get(0);

        coord2 = null;
        // The comparison is case-insensitive, so "Maven" also needs --coord2. For other types
        // coord2 stays null.
        if (type.toLowerCase().equals("maven")) {
            if (!options.containsKey(COORD2)) {
                throw new FatalException(String.format("Maven requires a --%s option", COORD2));
            }
            coord2 = (String) options.get(COORD2).get(0);
        }

        platform = null;
        if (options.containsKey(PLATFORM)) {
            platform = (String) options.get(PLATFORM).get(0);
        }

        CoordinateType coordType;
        try {
            // An unknown type is rejected only here, after the Maven check, with the permitted
            // list in the message.
            coordType = CoordinateType.toCoordType(type);
        } catch (IllegalArgumentException ex) {
            throw new FatalException(
                    String.format("Unknown coordinate type \"%s\"; please use one of %s", type, permittedTypesCsv));
        }

        Coords coords = new Coords.Builder().withCoordinateType(coordType)
                                            .withCoordinate1(coord1)
                                            .withCoordinate2(coord2)
                                            .withVersion(version)
                                            .withPlatform(platform)
                                            .build();

        try {
             // An IOException is only logged, so the command ends normally with nothing printed.
             out.println(lookup(coords));
        } catch (IOException ex) {
            LOGGER.error("Unable to communicate with ObbeVia API: {}", ex.getMessage());
        }
    }

    /**
     * Collects missing options in argument order; with type and version absent, the message ends
     * "type, version".
     */
    private void ensureOptions(Map<String, List<?>> options, String... requiredOptions) {
        List<String> errorOptions = new ArrayList<>(requiredOptions.length);

        for (String option : requiredOptions) {
            if (!options.containsKey(option)) {
                errorOptions.add(option);
            }
        }

        if (errorOptions.isEmpty()) {
            return;
        }

        throw new FatalException(
                        String.format("The following options are required for lookup: %s",
                                      Joiner.on(", ").join(errorOptions)));
    }

    private String lookup(Coords coords) throws IOException {
        // Builds a client from the current configuration with the default three retries.
        Client client = CommandUtils.getObbeViaClient(configService.getConfiguration());

        Response<JsonNode> response =
                client.jsonAPI(
                        Client.Method.POST,
                        URI.create("/registry/lookup"),
                        new LibraryGraphContainer.Builder()
                                .withGraph(new LibraryGraph.Builder()
                                                   .withCoords(coords).build())
                                .build());

        // A non-200 status is a FatalException, which the IOException catch in execute does not
        // intercept.
        if (response.getStatusCode() != 200) {
            throw new FatalException("Could not query platform, the server returned " + response.getStatusCode());
        }

        JsonNode payload = response.getPayload();
        // The payload's text is parsed into plain Java objects and written back with indentation,
        // which pretty-prints it.
        return MAPPER.writeValueAsString(MAPPER.readValue(String.valueOf(payload), Object.class));
    }

}
