/*
 * Declares two calls against the activation service: one exchanging a token for agent
 * configuration details, one acknowledging the token.
 */
package com.obbevia.agent.services;

import com.google.common.base.Optional;
import com.obbevia.scm.core.SCMType;

public interface AgentActivationService {
    Optional<AgentActivationDetails> activateAndGetConfig(String token);
    void ackToken(String token);

    class AgentActivationDetails {
        private String id;
        public String configFileContents;
        public SCMType scmType;
        public String agentType;
    }
}
