/*
 * Static helpers for commands that talk to the remote API. They build an authenticated client from
 * the agent config, probe whether configured proxy settings reach the API URL, and read a
 * connection's response to its end.
 */
package com.obbevia.agent.commands;

import com.google.common.io.ByteStreams;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.config.ConfigException;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.api.client.Client;
import com.obbevia.api.client.ObbeViaClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public final class CommandUtils {

    public static Client getObbeViaClient(AgentConfig config) throws ConfigException {
        // Defaults to three retries.
        return getObbeViaClient(config, 3);
    }

    /**
     * The token is checked before the URL, so a config missing both reports the missing
     * authorization. The client is always tagged as the CLI type.
     */
    public static Client getObbeViaClient(AgentConfig config, Integer retries) throws ConfigException {
        String apiToken = config.getAgentAuthorization();
        URI apiUrl = config.getApiUrl();

        if (StringUtils.isBlank(apiToken)) {
            throw new ConfigException(String.format("Unable to use the ObbeVia API without \"agentAuthorization\" in \"%s\"",
                                                    ConfigService.CONFIG_FILENAME));
        }

        if (apiUrl == null) {
            throw new ConfigException("Specifying an empty apiUrl is not allowed");
        }

        return new ObbeViaClient.Builder()
                            .withBaseURI(apiUrl)
                            .withRetryCount(retries)
                            .withApiToken(apiToken)
                            .withClientVersion(config.getVersion())
                            .withClientType(ObbeViaClient.Type.CLI)
                            .build();
    }

    /**
     * Validates the config proxy settings. We try to do a network call with
     * the specified settings, and if it fails or does not answer 200, we return false
     */
    static boolean checkProxySettings(AgentConfig config) {
        Proxy proxy = config.installProxyIfNeeded();

        // With no proxy returned there is nothing to probe, so the check passes.
        if (null == proxy) {
            return true;
        }

        try {
            URL url = config.getApiUrl().toURL();

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);

            // Any status other than 200, such as a redirect or 407, makes the check fail.
            int responseCode = conn.getResponseCode();
            // The body is read out before disconnecting. An error status makes drainConnection
            // rethrow, which the catch below turns into false.
            drainConnection(conn);
            conn.disconnect();

            return 200 == responseCode;
        }
        catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Reads and discards the response body. If getInputStream throws, as it does for error
     * statuses, the error stream is read out instead and the original exception is rethrown.
     */
    public static void drainConnection(HttpURLConnection conn) throws IOException {
        // (Failed connections can throw on get-input-stream; check error stream and propagate)
        try (InputStream conIs = conn.getInputStream()) {
            if (conIs != null) {
                ByteStreams.copy(conIs, ByteStreams.nullOutputStream());
            }
        }
        catch (IOException ioe) {
            try (InputStream conErr = conn.getErrorStream()) {
                if (conErr != null) {
                    ByteStreams.copy(conErr, ByteStreams.nullOutputStream());
                }
            }

            throw ioe;
        }
    }

    // Not meant to be instantiated.
    private CommandUtils() {}
}
