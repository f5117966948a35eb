package com.obbevia.agent.services.task;

import com.google.common.eventbus.Subscribe;
import com.obbevia.scm.comms.messages.AgentMisconfiguredMessage;

/**
 * A {@link TaskListener} for common messages processed by the actual agent
 * runtime.
 */
public class AgentListener implements TaskListener {

    /**
     * Gracefully handle an <em>"Agent Misconfigured"</em> message.
     *
     * Current implementations will print the error to STDERR and optionally
     * terminate the local JVM.
     *
     * @param message the misconfiguration message to report
     */
    @Subscribe
    public void agentMisconfigured(AgentMisconfiguredMessage message) {

        // The flag is read once, so the banner text and the exit decision always agree.
        final boolean fatal = message.isFatal();

        final StringBuilder sb = new StringBuilder(String.format(
                "\n*********** An error has been detected ***********\n"
                        + "*\n"
                        + "*  Message: %s\n"
                        + "*    Fatal: %s\n"
                        + "*",
                message.getErrorMessage(),
                fatal));
        if (fatal) {
            sb.append("\n* Since this is fatal, the SCM Agent will shutdown");
        }

        sb.append("\n*\n"
                + "**************************************************");

        System.err.println(sb);

        // The process exits only after the report is printed, so the message reaches STDERR first.
        // Status 1 marks an abnormal stop. Non-fatal messages return, and the agent keeps running.
        if (fatal) System.exit(1);
    }
}
