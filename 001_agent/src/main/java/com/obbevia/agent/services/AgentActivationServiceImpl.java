/*
 * Activates an agent by posting a token, a completion flag and the agent version as JSON to the
 * API's activation endpoint over HttpURLConnection. The public methods differ only in that flag:
 * activateAndGetConfig sends false and returns the parsed activation details, while ackToken sends
 * true and ignores the reply. Both turn any IOException into a FatalException, so callers see a
 * result, an absent value or a fatal error.
 */
package com.obbevia.agent.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.config.AgentConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AgentActivationServiceImpl implements AgentActivationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentActivationServiceImpl.class);
    /**
     * Unknown properties are ignored during reading, so extra fields in the server reply do not
     * make parsing fail.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ObjectReader AGENT_ACTIVATION_DETAILS_MAPPER =
            MAPPER.readerFor(AgentActivationDetails.class);

    private final ConsoleVersionService versionService;
    private final ConfigService configService;

    @Inject
    public AgentActivationServiceImpl(ConfigService configService, ConsoleVersionService versionService) {
        this.configService = configService;
        this.versionService = versionService;
    }

    @Override
    public Optional<AgentActivationDetails> activateAndGetConfig(String token){
        boolean complete = false;
        try {
            return activateAndGetConfig(token, complete);
        } catch (IOException e) {
            throw new FatalException(String.format("Unable to communicate with ObbeVia API: %s", e.getMessage()), e);
        }
    }

    @Override
    public void ackToken(String token){
        boolean complete = true;
        try {
            activateAndGetConfig(token, complete);
        } catch (IOException e) {
            throw new FatalException(String.format("Unable to communicate with ObbeVia API: %s", e.getMessage()), e);
        }
    }

    @VisibleForTesting
    Optional<AgentActivationDetails> activateAndGetConfig(String token, boolean complete) throws IOException {
        boolean missingOk = true;
        AgentConfig config = configService.getConfiguration(missingOk);
        URI endpoint = config.getApiUrl().resolve("/agents/activation/activate");
        URL url = endpoint.toURL();
        LOGGER.debug("Initiating {} activation to \"{}\"", complete ? "completed" : "in-progress", endpoint);

        // Construct request body
        Map<String, Object> body = new HashMap<>(3);
        body.put("token", token);
        body.put("complete", complete);
        // The request body serialises as a JSON object with the keys token, complete and
        // agentVersion.
        body.put("agentVersion", versionService.getConsoleVersion());

        // Make request
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/hal+json,application/json");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.connect();

        try (OutputStream out = conn.getOutputStream()) {
            MAPPER.writeValue(out, body);
        }

        int statusCode = conn.getResponseCode();
        // Any 2xx code counts as success; 3xx codes and every error other than 404 fall through to
        // the logging branch.
        if (HttpURLConnection.HTTP_OK <= statusCode && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            Optional<AgentActivationDetails> result;
            try (InputStream stream = conn.getInputStream()) {
                // Only an in-progress activation has a payload to read; for a completed one the
                // body is opened and closed unread and the result is absent.
                if (!complete) {
                    AgentActivationDetails payload = AGENT_ACTIVATION_DETAILS_MAPPER.readValue(stream);
                    result = Optional.of(payload);
                } else result=Optional.absent();
            }
            conn.disconnect();
            return result;
        }
        else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 is reported as an invalid token, and this FatalException is thrown directly
            // rather than returning absent.
            throw new FatalException("That token is not valid", 1);
        }
        else {
            // The error stream may be null, in which case an empty string is logged in place of
            // the server's error body.
            LOGGER.error("Unable to validate due to a server error: {} ({})\n{}",
                    statusCode,
                    conn.getResponseMessage(),
                    conn.getErrorStream() == null ? "" : IOUtils.toString(conn.getErrorStream()));
            // For an in-progress activation an absent result therefore signals a server-side
            // failure, while for a completed one it matches the normal success value.
            return Optional.absent();
        }
    }
}
