/*
 * Sends lifecycle events through a CommsService, stamping every message with the task and scan ids
 * given at construction. Each call from the base class builds one message and hands it to the
 * service.
 */
package com.obbevia.agent.util;

import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleIssue;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessageType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter that acts as a glue between the {@link LogStream} interface and the CommsService.
 *
 */
public final class CommServiceLogStream extends AbstractNetworkLogStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommServiceLogStream.class);

    private final CommsService comms;

    /**
     * Copied into every outgoing message so the backend can match it to the task and scan.
     */
    private final String taskId;
    private final String scanId;

    public CommServiceLogStream(CommsService comms,
                                String taskId,
                                String scanId) {
        this.comms = comms;
        this.taskId = taskId;
        this.scanId = scanId;
    }

    /**
     * Transmits lifecycle message to backend.
     */
    @Override
    protected void transmit(LifecycleMessageType type, Stage stage, List<LifecycleIssue> issues) {
        try {
            final LifecycleMessage msg = new LifecycleMessage();
            msg.setTaskId(taskId);
            msg.setScanId(scanId);
            msg.setStage(stage);
            msg.setMessageType(type);
            // Unlike HttpLogStream, messages with an empty issue list (START and END) are still
            // sent.
            msg.getIssues().addAll(issues);

            comms.sendMessage(msg);
        } catch (Exception ex) {
            // Send errors are logged and swallowed, so a logging call never fails the caller.
            LOGGER.debug("Kaboom", ex);
            LOGGER.error("Error parsing log event: " + ex.getMessage());
        }
    }

    /**
     * The comms service is not closed here.
     */
    @Override
    public void close() throws Exception {
        //do nothing.
    }
}
