/*
 * Deletes a scan's cloned repository as soon as a CloseResources message for its scanId arrives,
 * rather than waiting for any delayed deletion the clone manager has scheduled. The handler runs
 * on whichever dispatcher thread posts the message on the event bus.
 */
package com.obbevia.agent.services.task;

import com.google.common.eventbus.Subscribe;
import com.obbevia.engine.common.clone.CloneManager;
import com.obbevia.scm.comms.messages.CloseResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for messages on the WebSocket-based queue related to repository
 * maintenance.
 */
public class CloneListener implements TaskListener {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(CloneListener.class);

    /**
     * Manages the cloned repositories.
     */
    private final CloneManager cloneManager;

    public CloneListener(final CloneManager cloneManager) {
        this.cloneManager = cloneManager;
    }

    @Subscribe
    public void closeResources(CloseResources message) {
        LOGGER.info("Received close resources message for scanId={}",
                message.getScanId());
        cloneManager.deleteNow(message.getScanId());
    }
}
