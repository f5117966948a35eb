/*
 * Contract for starting the communication service and sending one message at a time.
 */
package com.obbevia.agent.services.comm;

import com.obbevia.scm.comms.messages.AbstractMessage;

public interface CommsService {

    void run();

    void sendMessage(AbstractMessage message);

}
