/*
 * Posts lifecycle events over HTTP to the agent-events endpoint of the configured API. The
 * constructor reads the endpoint, bearer token and agent version from the configuration once;
 * transmit builds a message, onNext opens a fresh connection for it, and the private transmit
 * writes the body and reads the reply. All network failures are logged at debug level and the
 * message is dropped, with no retry.
 */
package com.obbevia.agent.util;

import com.google.common.base.Optional;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.comms.messages.AbstractMessage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleIssue;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An LogStream implementation which transmits the log stream over HTTP
 */
public class HttpLogStream extends AbstractNetworkLogStream {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpLogStream.class);

    private final String scanId;
    private final String agentVersion;

    private final URI postURI;
    private final String agentAuthorization;

    public HttpLogStream(ConfigService configService, String scanId) {
        final AgentConfig config = configService.getConfiguration();
        this.agentAuthorization = config.getAgentAuthorization();
        final URI apiUrl = config.getApiUrl();
        this.postURI = apiUrl.resolve("/agent-events/incoming");
        this.agentVersion = config.getVersion();
        this.scanId = scanId;
    }

    @Override
    protected void transmit(LifecycleMessageType type, Stage stage, List<LifecycleIssue> issues) {
        // Only events with issues are posted, so START and END events from the base class are
        // never sent here.
        if (issues.isEmpty()) {
            return;
        }

        final LifecycleMessage msg = new LifecycleMessage();
        msg.setScanId(scanId);
        msg.setStage(stage);
        msg.setMessageType(type);
        msg.getIssues().addAll(issues);
        final Map<String, String> metadata = msg.getAgentMetadata();
        // Stamps the agent version so the receiver can tell which agent produced the event.
        metadata.put("agentVersion", agentVersion);

        try {
            onNext(msg);
        } catch (Exception e) {
            LOGGER.debug("LogStream transmit failure", e);
        }
    }

    @Override
    public void close() throws Exception {
        //do nothing.
    }

    /**
     * Uses one connection per message and always disconnects it in the finally block, even when
     * writing fails.
     */
    private void onNext(AbstractMessage message) {
        final Optional<HttpURLConnection> optConn = connect();
        if (!optConn.isPresent()) {
            LOGGER.debug("Dropping message {} due to connection problem", message);
            return;
        }
        final HttpURLConnection conn = optConn.get();
        try {
            transmit(conn, message);
        } finally {
            conn.disconnect();
        }
    }

    private void transmit(HttpURLConnection conn, final AbstractMessage message) {
        // The message is serialized into the request body, which is closed before the response is
        // read.
        try (OutputStream out = conn.getOutputStream()) {
            MessageMapper.writeValue(out, message);
            out.flush();
        } catch (IOException e) {
            LOGGER.debug("Unable to transmit message because of an I/O problem: {}", message, e);
            // When writing fails the reply is not read.
            return;
        }

        // Read the POST reply
        try {
            final int postRC = conn.getResponseCode();

            LOGGER.debug("Sent message [rc={} message={}]", postRC, message);

            // Any status from 200 to 299 counts as success.
            if (HttpURLConnection.HTTP_OK <= postRC && postRC < HttpURLConnection.HTTP_MULT_CHOICE) {
                final int cLen = conn.getContentLength();
                // A length of -1 means unknown, so the body is only read when the server declares
                // a positive length.
                if (cLen > 0) {
                    LOGGER.debug("Reading {} bytes of POST c-len", cLen);
                    try (InputStream stream = conn.getInputStream()) {
                        final String postIN = IOUtils.toString(stream, Charset.defaultCharset());
                        LOGGER.debug("POST.InputStream = {}", postIN);
                    }
                }
            } else {
                final InputStream errorStream = conn.getErrorStream();
                // When no error stream is available it falls back to the input stream; an
                // IOException from that is caught below.
                final InputStream stream = (errorStream != null) ? errorStream : conn.getInputStream();
                try (InputStream s = stream) {
                    String errorMessage = IOUtils.toString(s, Charset.defaultCharset());
                    LOGGER.debug("POST kaboom\nHTTP {} ({})\n <<{}>>", postRC, conn.getResponseMessage(), errorMessage);
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Unable to read post response", e);
        }
    }

    private Optional<HttpURLConnection> connect() {
        final HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) postURI.toURL().openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Every request carries the configured authorization as a bearer token.
            conn.setRequestProperty("Authorization", "Bearer " + agentAuthorization);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.connect();
        } catch (IOException e) {
            LOGGER.debug("Unable to establish connection", e);
            return Optional.absent();
        }

        return Optional.of(conn);
    }
}
