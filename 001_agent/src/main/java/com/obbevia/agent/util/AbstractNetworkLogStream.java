/*
 * Turns log calls into lifecycle events: the id's suffix picks the event type, and the message
 * becomes a lifecycle issue. Subclasses only decide how a finished type, stage and issue list is
 * sent, by implementing transmit. Ids with no known suffix are dropped without sending anything,
 * and failures while building or sending are logged here instead of reaching the caller.
 */
package com.obbevia.agent.util;

import com.google.common.base.Optional;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleIssue;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractNetworkLogStream implements ClosableLogStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractNetworkLogStream.class);

    /**
     * A non-fatal log call; only ids ending in ".issue" carry the message, as a non-fatal issue
     * with empty details.
     */
    @Override
    public void log(String id, Stage stage, String message) {
        try {
            Optional<LifecycleMessageType> typeOpt = toLifecycleMessageType(id);

            // Ids such as "maven.resolve" with no recognised suffix are ignored.
            if (!typeOpt.isPresent()) {
                return;
            }

            LifecycleMessageType type = typeOpt.get();
            List<LifecycleIssue> issues = new ArrayList<>();

            // START and END events reach transmit with an empty issue list.
            if (type == LifecycleMessageType.ISSUE) {
                LifecycleIssue issue = new LifecycleIssue();
                issue.setFatal(false);
                issue.setIssue(message);
                issue.setDetails("");
                issues.add(issue);
            }

            transmit(type, stage, issues);
        } catch (Exception ex) {
            LOGGER.debug("Kaboom", ex);
            LOGGER.error("Error parsing log event: " + ex.getMessage());
        }
    }

    /**
     * Always sends exactly one fatal issue carrying the message and details, whatever the event
     * type.
     */
    @Override
    public void logFatal(String id, Stage stage, String message, String details) {
        try {
            Optional<LifecycleMessageType> typeOpt = toLifecycleMessageType(id);

            if (!typeOpt.isPresent()) {
                return;
            }

            LifecycleMessageType type = typeOpt.get();

            LifecycleIssue issue = new LifecycleIssue();
            issue.setFatal(true);
            issue.setIssue(message);
            issue.setDetails(details);
            List<LifecycleIssue> issues = Collections.singletonList(issue);

            transmit(type, stage, issues);
        } catch (Exception ex) {
            LOGGER.error("Error parsing log event: " + ex.getMessage());
        }
    }

    /**
     * Sends a lifecycle event of the given type and stage together with its issues.
     */
    protected abstract void transmit(LifecycleMessageType type, Stage stage, List<LifecycleIssue> issues);

    /**
     * Maps the id's suffix to an event type, for example "scan.start" gives START, "scan.issue"
     * gives ISSUE and "scan.done" gives absent; the id must not be null.
     */
    private static Optional<LifecycleMessageType> toLifecycleMessageType(String id) {
        LifecycleMessageType type;
        if (id.endsWith(".start")) {
            type = LifecycleMessageType.START;
        } else if (id.endsWith(".end")) {
            type = LifecycleMessageType.END;
        } else if (id.endsWith(".issue")) {
            type = LifecycleMessageType.ISSUE;
        } else {
            type = null;
        }

        return Optional.fromNullable(type);
    }
}
