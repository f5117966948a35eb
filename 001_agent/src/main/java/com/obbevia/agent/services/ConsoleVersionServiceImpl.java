/*
 * Reports the console's configured version and looks up the latest released CLI version.
 * getLatestVersion returns the configured version when the configuration asks to skip the check.
 * Otherwise it sets up any proxy, fetches the release list from the API and returns the version
 * field of the first array entry. A bad status, an empty list or any exception ends in an absent
 * result, so a failed lookup never reaches the caller as an exception.
 */
package com.obbevia.agent.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Optional;
import com.obbevia.agent.commands.CommandUtils;
import com.obbevia.agent.config.AgentConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConsoleVersionServiceImpl implements ConsoleVersionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleVersionServiceImpl.class);
    private final ConfigService configService;

    @Inject
    public ConsoleVersionServiceImpl(final ConfigService configService) {
        this.configService = configService;
    }

    /**
     * @return the version of the console.
     */
    @Override
    public String getConsoleVersion() {
        final AgentConfig agentConfig = configService.getConfiguration(true);

        return agentConfig.getVersion();
    }

    @Override
    public Optional<String> getLatestVersion() {
        final AgentConfig agentConfig = configService.getConfiguration(true);
        
        // If version check is disabled, return our current version as latest
        if (agentConfig.isSkipVersionCheck()) {
            String currentVersion = getConsoleVersion();
            return Optional.of(currentVersion);
        }
        
        try {
            // Runs before the connection is opened, so any proxy it installs applies to this
            // request.
            agentConfig.installProxyIfNeeded();

            // Resolving an absolute path replaces whatever path the API URL has: an API URL ending
            // in /api/v2 still yields /agent-releases/CLI on the same host and port.
            final URI cliReleasesURI = agentConfig.getApiUrl().resolve("/agent-releases/CLI");
            final HttpURLConnection conn = (HttpURLConnection) cliReleasesURI.toURL().openConnection();
            int status = conn.getResponseCode();

            if(status != 200) {
                // The body is drained before absent is returned; the response message is read
                // afterwards, but only for the log line.
                CommandUtils.drainConnection(conn);

                LOGGER.warn("Version fetch returned bad status: {} ({})", status, conn.getResponseMessage());
                return Optional.absent();
            }

            try (final InputStream stream = conn.getInputStream()) {

                // The first entry is taken as the latest release
                final ArrayNode versions = (ArrayNode) new ObjectMapper().readTree(stream);
                if (versions.size() > 0) {
                    final JsonNode latestVersion = versions.get(0);

                    final String version = latestVersion.get("version").textValue();
                    LOGGER.debug("Version: {}", version);

                    return Optional.of(version);
                }
            }
        } catch (Exception ex) {
            // The stack trace goes only to the debug log; the error log gets just the message.
            LOGGER.debug("Couldn't fetch latest release", ex);
            
            // This is a non-fatal error - we can continue without latest version info
            LOGGER.error("Couldn't fetch latest release: {}", ex.getMessage());
        }
        
        // Also reached when the release array is empty.
        return Optional.absent();
    }
}
