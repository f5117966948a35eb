/*
 * Keeps a WebSocket session open to the platform API and sends agent messages over it as
 * gzip-compressed frames. `run` clears the clone directory, derives a retry count from the backoff
 * bounds, connects once (a failed first handshake is fatal) and starts a timer that sends
 * heartbeats. `sendMessage` is synchronized. When it finds the session closed, it sleeps with
 * doubling backoff and reconnects, and it calls `shutdown` once the retries are used up. Each
 * connect registers a new SCMWebsocketClientHandler as the session's endpoint.
 */
package com.obbevia.agent.services.comm;

import com.google.common.base.Preconditions;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.task.TaskDispatcher;
import com.obbevia.agent.util.MessageMapper;
import com.obbevia.scm.comms.messages.AbstractMessage;
import com.obbevia.scm.comms.messages.HeartbeatMessage;
import com.obbevia.scm.core.SCMType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class WSCommsService implements CommsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WSCommsService.class);
    private static final Logger HEARTBEAT_LOGGER = LoggerFactory.getLogger("com.obbevia.scm.heartbeats");
    /**
     * Volatile because the heartbeat timer thread reads it for logging while `connect` writes it
     * on the calling thread.
     */
    private volatile URI platformUri;
    private final ConfigService configService;
    private final ConsoleVersionService versionService;
    private final Provider<TaskDispatcher> taskDispatcherProvider;
    private final ScmActionService scmActionService;
    private WebSocketContainer wsContainer;
    private Session wsSession;
    private RemoteEndpoint.Basic remoteEndpoint;
    private Timer heartbeatTimer;
    private String agentVersion;
    /**
     * The attempt budget for `sendMessage`, counted in `runEx`; until `run` has been called it is
     * zero and the send loop does not execute.
     */
    private int retries;

    @Inject
    public WSCommsService(final ConfigService configService,
                    final ConsoleVersionService versionService,
                    final ScmActionService scmActionService,
                    Provider<TaskDispatcher> taskDispatcher) {
        this.configService = configService;
        this.taskDispatcherProvider = taskDispatcher;
        this.scmActionService = scmActionService;
        this.versionService = versionService;
    }

    // Synchronized: the heartbeat timer and the listener pools send at once; frames must not interleave.
    @Override
    public synchronized void sendMessage(AbstractMessage message) {
        AgentConfig config = configService.getConfiguration();
        // Each call starts its backoff afresh at the initial value, so delays do not carry over
        // between messages.
        long backoffMS = config.getInitialBackoffMs();
        Map<String, String> metadata = message.getAgentMetadata();
        metadata.put("agentVersion", agentVersion);

        for (int i = 0; i < retries; i++) {
            try {

                // A closed session makes the old endpoint stale. Clearing it lets the check after
                // reconnect tell whether `connect` reached a new endpoint.
                if (!wsSession.isOpen()) {
                    remoteEndpoint = null;
                    // With retries of 4 and an initial backoff of 1000 ms, iterations 0 to 2 sleep
                    // 1000, 2000 and 4000 ms and then reconnect, while iteration 3 shuts down
                    // instead of sleeping again.
                    if ((i + 1) == retries) {
                        System.err.printf("Unable to reconnect after %d retries; shutting down.%n", retries);
                        shutdown();
                        return;
                    }
                    System.err.printf("Problem transmitting message \"%s\" due to a closed session;%nRetry %d of %d, sleeping for %d seconds%n", message, i + 1, retries, backoffMS / 1000);
                    try {
                        Thread.sleep(backoffMS);
                        backoffMS *= 2;
                    } catch (InterruptedException e) {
                        LOGGER.debug("Interrupted", e);
                        System.err.println("Interrupted while sleeping for retry; shutting down.");
                        shutdown();
                        return;
                    }
                    try {
                        // `connect(false)` only prints a failed handshake; anything it does throw
                        // is logged here and the loop goes on.
                        connect(false);
                    } catch (Exception e) {
                        LOGGER.debug("Kaboom", e);
                        System.err.printf("Connection problem, continuing retry loop: %s%n", e.getMessage());
                    }
                    // `remoteEndpoint` is still null only if `connect` threw before its last step,
                    // so this attempt is spent without sending.
                    if (null == remoteEndpoint) {
                        continue;
                    }
                }
                
                // Closing the GZIPOutputStream writes the gzip trailer and closes the send stream,
                // and that close is what completes the WebSocket message.
                try (OutputStream out = new GZIPOutputStream(remoteEndpoint.getSendStream())) {
                    MessageMapper.writeValue(out, message);
                }
                String taskId = message.getTaskId();
                LOGGER.debug("Sent message [id={}, type={}]", taskId, message.getClass().getName());
                System.out.printf("Replied to %sa \"%s\" message%n",(StringUtils.isEmpty(taskId) ? "" : String.format("taskId \"%s\", ", taskId)), message.getClass().getName());
                return;

            } catch (IOException ioe) {
                // An IOException spends this attempt. If the session still reports open, the next
                // try comes at once with no sleep. If every attempt fails this way, the method
                // returns without sending and without shutting down.
                LOGGER.debug("Transmission error: message={}", message, ioe);
                LOGGER.error("Unable to transmit message={} because: {}", message, ioe.getMessage());
            }
        }

    }

    @PreDestroy
    public void shutdown() {
        if (null == wsSession) {
            return;
        }
        try {
            wsSession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Bye"));
        } catch (IOException e) {
            LOGGER.debug("Unable to say goodbye to {}", wsSession, e);
        }
        // Runs even when closing the session failed, so no further heartbeats fire.
        heartbeatTimer.cancel();
    }

    @Override
    public void run() {
        try {
            // The container and timer must exist before `runEx`, because `connect` uses the
            // container and `runEx` schedules on the timer. Startup exceptions are reported here
            // rather than thrown.
            wsContainer = ContainerProvider.getWebSocketContainer();
            heartbeatTimer = new Timer();
            runEx();
        } catch (Exception e) {
            LOGGER.debug("Unable to start up the WebSocket agent", e);
            System.err.printf("Error while trying to connect to the ObbeVia API: %s%n", e.getMessage());
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
            }
        }
    }

    private void runEx() throws Exception {
        cleanUpScanDirectory();
        final AgentConfig config = configService.getConfiguration();
        // `connect` later replaces this with the config's `getVersion` value, which messages carry
        // from then on.
        agentVersion = versionService.getConsoleVersion();

        long maxBackoffMs = config.getMaxBackoffMs();
        // Counts doublings from the initial to the max backoff, inclusive. An initial of 1000 and
        // a max of 8000 visit 1000, 2000, 4000 and 8000, so retries is 4. An initial above the max
        // gives zero.
        for (long i = config.getInitialBackoffMs(); i <= maxBackoffMs; i *= 2) {
            retries++;
        }

        // A missing SCM type throws before any connection is made, and `run` reports it as a
        // startup error.
        @SuppressWarnings("null")
                final SCMType scmType = Preconditions.checkNotNull(config.getScmType(), "ScmType is a required property in the config)");

        connect(true);

        long heartbeatDelayMS = 5000L;
        long heartbeatIntervalMS = config.getHeartbeatIntervalMs();
        // The first heartbeat goes out after 5 s and then one every interval, all on the timer's
        // single thread. Because `sendMessage` is synchronized, a heartbeat waits while another
        // send backs off.
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    HeartbeatMessage message = new HeartbeatMessage(scmType);
                    message.getAgentMetadata().put("agentVersion", agentVersion);
                    HEARTBEAT_LOGGER.info("Sending ping to ObbeVia platform at {}", platformUri.getHost());
                    sendMessage(message);
                } catch (Exception ex) {
                    LOGGER.debug("Kaboom", ex);
                    LOGGER.error("Error sending heartbeat: {}", ex.getMessage());
                    // Any heartbeat exception stops heartbeats for good. A later `shutdown`
                    // cancels the timer again, which Timer permits.
                    heartbeatTimer.cancel();
                }
            }
        }, heartbeatDelayMS,
              heartbeatIntervalMS);

    }

    private void connect(boolean initial) throws IOException {
        TaskDispatcher taskDispatcher = taskDispatcherProvider.get();
        final AgentConfig config = configService.getConfiguration();
        platformUri = config.getWebSocketUrl();
        // The authorization is handed over through a static setter before the handshake and is
        // re-read from config on every connect.
        SCMWSClientConfigurator.setAuthorization(config.getAgentAuthorization());
        agentVersion = config.getVersion();
        final SCMWebsocketClientHandler handler = new SCMWebsocketClientHandler(taskDispatcher);

        LOGGER.debug("Connecting WS to endpoint: {}", platformUri);
        System.out.println("Connecting to the ObbeVia Agent API...");
        try {
            wsSession = wsContainer.connectToServer(handler, platformUri);
        } catch (DeploymentException e) {
            String msg = String.format("Unable to connect to %s%s: %s", platformUri, (initial) ? " and that is fatal" : "", e.getMessage());
            // Only the first connection treats a failed handshake as fatal. On reconnect the
            // message is printed and `wsSession` keeps its previous value.
            if (initial) {
                throw new FatalException(msg, e, 1);
            }
            System.err.println(msg);
        }
        LOGGER.debug("Session := {}", wsSession);
        if (null == wsSession) {
            throw new FatalException("Unable to establish Session with the Agent API; terminating.", 1);
        }

        remoteEndpoint = wsSession.getBasicRemote();
        LOGGER.debug("Remote Endpoint := {}", remoteEndpoint);
        System.out.println("Connected to API endpoint successfully; awaiting commands");

    }

    /**
     * Empties the clone root at startup. If cleaning fails, or the root is missing or not a
     * directory, the root is deleted outright instead.
     */
    private void cleanUpScanDirectory() {
        File cloneRoot = scmActionService.getCloneRoot();
        try {
            FileUtils.cleanDirectory(cloneRoot);
            // IllegalArgumentException: no clone root yet
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.debug("Unable to clean scan directory \"{}\"", cloneRoot, e);
            FileUtils.deleteQuietly(cloneRoot);
        }
    }

}
