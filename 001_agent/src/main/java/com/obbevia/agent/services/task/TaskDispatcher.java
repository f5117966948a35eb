/*
 * Single-method contract for dispatching a task carried as an AbstractMessage.
 */
package com.obbevia.agent.services.task;

import com.obbevia.scm.comms.messages.AbstractMessage;

public interface TaskDispatcher {

    void dispatch(AbstractMessage task);
}
