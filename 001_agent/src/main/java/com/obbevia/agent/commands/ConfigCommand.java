/*
 * Handles the config verb: --get prints one value, --set applies one KEY=VALUE through the config
 * service, and --list prints key=value lines, optionally filtered. --get and --set are exclusive
 * in effect, with --get winning if both appear. --list is checked separately, so it runs after
 * either one.
 */
package com.obbevia.agent.commands;

import com.obbevia.agent.services.ConfigService;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import joptsimple.OptionDeclarer;

public class ConfigCommand implements CommandLineVerb {
    public static final String VERB = "config";

    private static final String GET_OPTION = "get";
    private static final String LIST_OPTION = "list";
    private static final String SET_OPTION = "set";

    private final ConfigService configService;

    @Inject
    public ConfigCommand(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public String getCommandLineName() {
        return VERB;
    }

    @Override
    public void registerOptions(OptionDeclarer options) {
        options.accepts(GET_OPTION, "Display a single config value").withRequiredArg();

        // An optional argument filters the listed values
        options.accepts(LIST_OPTION, "Display the config in its entirety").withOptionalArg();

        options.accepts(SET_OPTION, "Set a single config value for this run, as KEY=VALUE").withRequiredArg();
    }

    @Override
    public void execute(Map<String, List<?>> options, List<String> args) {
        PrintStream out = System.out;

        if (options.containsKey(GET_OPTION)) {
            String key = (String) options.get(GET_OPTION).get(0);
            out.println(configService.get(key));
        }
        else if (options.containsKey(SET_OPTION)) {
            String keyValue = (String) options.get(SET_OPTION).get(0);
            // The key stops at the first '=', so "a=b=c" sets key "a" to "b=c" and "a=" sets an
            // empty value. "=b" has no key and does not match.
            Matcher ma = Pattern.compile("([^=]+)=(.*)").matcher(keyValue);

            // Input that does not match is ignored with no message.
            if (ma.matches()) {
                String key = ma.group(1);
                String value = ma.group(2);

                configService.set(key, value);
            }
        }

        if (options.containsKey(LIST_OPTION)) {
            final List<?> listValues = options.get(LIST_OPTION);
            final Map<String, Object> values;

            // --list without an argument arrives as an empty list, which lists everything.
            if (listValues.isEmpty()) {
                values = configService.list();
            }
            else {
                String constraint = (String) listValues.get(0);
                values = configService.list(constraint);
            }

            for (String key : values.keySet()) {
                Object value = values.get(key);

                String display;

                // Null values print as "key=" with nothing after it.
                if (null == value) {
                    display = "";
                }
                else if (value.getClass().isArray()) {
                    // Array values are taken as char arrays and printed as their text.
                    char[] arrayValue = (char[]) value;
                    display = new String(arrayValue);
                }
                else {
                    display = String.valueOf(value);
                }

                out.printf("%s=%s%n", key, display);
            }
        }
    }
}
