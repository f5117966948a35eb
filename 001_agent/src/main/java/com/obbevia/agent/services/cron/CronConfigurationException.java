/*
 * Checked exception for a rejected cron expression; the message embeds the expression text.
 */
package com.obbevia.agent.services.cron;

@SuppressWarnings("PMD.ClassNamingConventions")
public class CronConfigurationException extends Exception {

    CronConfigurationException(String expression) {
        super("Invalid cron expression: " + expression);
    }
}
