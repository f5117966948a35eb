package com.obbevia.agent.services.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

/**
 * Adds the Authorization header with the credentials for the agent.
 */
public class SCMWSClientConfigurator extends ClientEndpointConfig.Configurator {

    /**
     * Shared by every handshake. After setAuthorization it holds exactly one "Bearer ..." entry.
     */
    private static final List<String> authorizationList = new ArrayList<>(1);

    /**
     * Sets the Bearer value of the Authorization header for the agent.
     * @param value the agent credential to use.
     */
    static void setAuthorization(final String value) {
        if (!authorizationList.isEmpty()) {
            authorizationList.clear();
        }
        authorizationList.add(String.format("Bearer %s", value));
    }

    @Override
    public void beforeRequest(final Map<String, List<String>> headers) {
        // The same list instance is put into every request, so a later setAuthorization call
        // changes the header for later handshakes.
        headers.put("Authorization", authorizationList);
    }

}
