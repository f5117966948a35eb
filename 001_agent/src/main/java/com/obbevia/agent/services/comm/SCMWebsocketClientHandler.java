package com.obbevia.agent.services.comm;

import com.google.common.base.Strings;
import com.obbevia.agent.services.task.TaskDispatcher;
import com.obbevia.agent.util.MessageMapper;
import com.obbevia.scm.comms.messages.AbstractMessage;
import com.obbevia.scm.comms.messages.HeartbeatMessage;
import com.obbevia.scm.comms.messages.cron.CronScheduledScanResultMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all incoming WebSocket messages as a {@link ClientEndpoint}.
 */
@ClientEndpoint(configurator = SCMWSClientConfigurator.class)
public class SCMWebsocketClientHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SCMWebsocketClientHandler.class);

    private final TaskDispatcher scmTaskDispatcher;

    /**
     * Constructor. Creates a new instance of the {@link SCMWebsocketClientHandler}.
     * @param dispatcher the task dispatcher
     */
    @Inject
    public SCMWebsocketClientHandler(TaskDispatcher dispatcher) {
        this.scmTaskDispatcher = dispatcher;
    }

    /**
     * Close the channel when the socket gets disconnected.
     *
     * @param sess current session that may get closed.
     * @param reason reason the session was closed.
     */
    @OnClose
    public void channelInactive(final Session sess, final CloseReason reason) {
        final String sessionId = sess.getId();
        LOGGER.debug("WS Client disconnected, session={} reason={}", sessionId, reason);
    }

    /**
     * Receives a {@link PongMessage} from the platform.
     * @param ignored the message received from the platform. Pongs don't care about these.
     */
    @OnMessage
    public void onPong(final PongMessage ignored) {
        LOGGER.debug("Received Websocket pong message");
    }

    /**
     * Parses the {@link InputStream} from the Session and passes the incoming message to the
     * appropriate handler with the 'handleIncomingGz' method. This message should be GZIP
     * compressed.
     *
     * @param in the input stream.
     * @param sess the session the packet was received through.
     *
     * @throws IOException thrown when the inputstream from the socket had an error.
     */
    @OnMessage
    public void handleIncoming(final InputStream in, final Session sess) throws IOException {
        LOGGER.debug("handleIncoming(session.properties={})", sess.getUserProperties());
        // Every binary frame must be gzip data. The GZIPInputStream constructor reads the gzip
        // header and throws an IOException if the frame is not gzip.
        handleIncomingGz(new GZIPInputStream(in));
    }

    /**
     * Parses the gzipped InputStream into an {@link AbstractMessage} object and passes the message
     * to the {@link TaskDispatcher}. The {@link InputStream} must contain a
     * {@link MessageMapper}-readable {@link AbstractMessage}. {@link HeartbeatMessage}s are logged
     * and otherwise ignored.
     *
     * @param in the {@link InputStream} of a gzipped {@link AbstractMessage}.
     *
     * @throws IOException thrown when the inputstream from the socket had an error.
     */
    private void handleIncomingGz(final InputStream in) throws IOException {
        AbstractMessage message;

        try {
            // The stream is closed whether or not parsing succeeds, and close errors are ignored.
            // A parse failure still propagates to the caller.
            message = MessageMapper.readValue(in, AbstractMessage.class);
        } finally {
            IOUtils.closeQuietly(in);
        }

        LOGGER.debug("Received Message <<{}>>",  message);

        // Heartbeat replies from the platform end here and are never passed to the dispatcher.
        if (message instanceof HeartbeatMessage) {
            // we don't care about these
        } else if (message instanceof CronScheduledScanResultMessage) {
            // print a message to let the user know what action was taken in case
            // this is the initial scan
            CronScheduledScanResultMessage cronScheduledScanResultMessage =
                    (CronScheduledScanResultMessage) message;
            Integer importedRepoCount = cronScheduledScanResultMessage.getImportedRepoCount();
            Integer scanRepoCount = cronScheduledScanResultMessage.getScanRepoCount();
            // A null imported count means the repository sync failed, but the scan still ran on
            // existing repositories. For example, imported=3 and scan=10 gives the success line,
            // then "Imported 3 new repositories." and "Scanning 10 repositories."
            String result = (importedRepoCount != null) ?
                    "Successfully synced repositories and initiated component scan." :
                    "Unable to sync repositories. Initiated component scan on existing repositories";
            if (importedRepoCount != null)
                result += "\n** Imported " + importedRepoCount + " new repositories.";
            // If the scan count is null, this prints "Scanning null repositories."
            result += "\n** Scanning " + scanRepoCount + " repositories.";
            LOGGER.info("Cron scheduled scan response:\n\n** {}\n\n** Next cron scheduled scan: {}\n",
                    result, cronScheduledScanResultMessage.getNextRequestDate());
        } else {
            // process real requests
            scmTaskDispatcher.dispatch(message);
        }
    }

    /**
     * Closes the connection and prints a message for common errors.
     *
     * @param session The {@link Session} to close.
     * @param cause the error that kicked off the call.
     */
    @OnError
    public void exceptionCaught(final Session session, final Throwable cause) {
        // The session can be null here, so it is logged as "NULL" rather than dereferenced.
        LOGGER.debug("session={} caught WebSocket exception stack trace",
                null == session ? "NULL" : session.getId(), cause);

        // The cause may have no message, so null becomes "" and the contains checks below never
        // see null.
        final String message = Strings.nullToEmpty(cause.getMessage());

        // Both handshake errors are only logged, and the session is not closed in these two
        // branches.
        if (message.contains("switch protocols")) {
            LOGGER.error("*** Connection error: Please verify your Agent credentials: {}", message);
        } else if (message.contains("Invalid handshake response getStatus: 200 OK")) {
            LOGGER.error("*** Connection error: Please verify your Agent credentials and ObbeVia Platform URL! ***");
        } else {
            LOGGER.error("A WebSocket exception was caught, closing the connection: {}", message);
            if (null != session) {
                try {
                    session.close(
                            new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Error: " + message));
                } catch (IOException e) {
                    // A failure while closing is logged only at debug level.
                    LOGGER.debug("close-exception-exception", e);
                }
            }
        }
    }

}
