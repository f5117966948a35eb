package com.obbevia.agent.commands;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import joptsimple.OptionDeclarer;

/**
 * Represents a command to be run from the command line using JOptSimple for parsing the arguments
 */
public interface CommandLineVerb {

    /**
     * Returns the verb that will be run from the command line.
     *
     * @return The verb
     */
    String getCommandLineName();

    /**
     * Registers the options against the verb for use in
     * {@link CommandLineVerb#execute(java.util.Map, java.util.List)}. If there are no options to be declared
     * the method may be implemented as a no-op.
     *
     * @param options The options to be registered
     */
    void registerOptions(OptionDeclarer options);

    /**
     * Executes the statement against the given options and arguments
     *
     * @param options The set of options to be consumed
     * @param args Any remaining arguments on the command line
     */
    void execute(Map<String, List<?>> options, List<String> args);

    /**
     * Orders {@link CommandLineVerb} implementations alphabetically by their verb, with {@code null} last
     */
    class CommandLineVerbComparator implements Comparator<CommandLineVerb> {
        /**
         * Null verbs sort after non-null ones. Names are compared with String.compareTo, which is
         * case-sensitive, so uppercase sorts before lowercase. A non-null verb must return a
         * non-null name.
         */
        @Override
        public int compare(CommandLineVerb o1, CommandLineVerb o2) {
            if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                return o1.getCommandLineName().compareTo(o2.getCommandLineName());
            }
        }
    }

}
