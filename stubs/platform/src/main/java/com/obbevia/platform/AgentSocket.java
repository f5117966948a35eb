// Stand-in for the vendor platform: the websocket the agent's server mode connects to.
package com.obbevia.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.glassfish.tyrus.container.grizzly.server.GrizzlyServerContainer;
import org.glassfish.tyrus.core.HandshakeException;
import org.glassfish.tyrus.spi.ServerContainer;

/**
 * Stand-in for the vendor platform's agent websocket (Tyrus on Grizzly): refuses a handshake
 * without an accepted {@code Authorization: Bearer} agent token (401), sends every line of the
 * messages file to each agent that connects as a binary frame holding gzip(line), and hands every
 * message it receives, ungzipped, to the platform stand-in (which prints and keeps it).
 */
final class AgentSocket {

    private final PlatformStandIn platform;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private ServerContainer container;

    private AgentSocket(PlatformStandIn platform) {
        this.platform = platform;
    }

    static AgentSocket start(PlatformStandIn platform, int port) throws IOException {
        AgentSocket socket = new AgentSocket(platform);
        ServerContainer container = new GrizzlyServerContainer().createContainer(Collections.<String, Object>emptyMap());
        try {
            container.addEndpoint(ServerEndpointConfig.Builder
                    .create(Connection.class, PlatformStandIn.WEBSOCKET_PATH)
                    .configurator(socket.new Configurator())
                    .build());
            container.start("/", port);
        } catch (DeploymentException | IOException e) {
            container.stop();
            socket.sender.shutdownNow();
            throw new IOException("Cannot start the websocket on port " + port, e);
        }
        socket.container = container;
        return socket;
    }

    void stop() {
        sender.shutdownNow();
        container.stop();
    }

    int getSessionCount() {
        return sessions.size();
    }

    int send(String json) throws IOException {
        int count = 0;
        for (Session session : sessions) {
            send(session, json);
            count++;
        }
        return count;
    }

    private void send(Session session, String json) throws IOException {
        System.out.println("WS -> " + json);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        synchronized (session) {
            session.getBasicRemote().sendBinary(ByteBuffer.wrap(bytes.toByteArray()));
        }
    }

    private void sendMessagesFile(Session session) {
        Path file = platform.getMessagesFile();
        if (file == null) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    send(session, line.trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace(System.out);
        }
    }

    /** Checks the bearer token at the handshake and gives each connection this socket. */
    private final class Configurator extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
            String auth = null;
            for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
                if (header.getKey().equalsIgnoreCase("Authorization") && !header.getValue().isEmpty()) {
                    auth = header.getValue().get(0);
                }
            }
            if (!platform.isAgentToken(PlatformStandIn.bearer(auth))) {
                System.out.println("WS refused: " + (auth == null ? "no Authorization header" : "unknown token"));
                // Tyrus answers a HandshakeException thrown here with its status code.
                throw AgentSocket.<RuntimeException>sneaky(new HandshakeException(401, "Unauthorized"));
            }
        }

        @Override
        public <T> T getEndpointInstance(Class<T> endpointClass) {
            return endpointClass.cast(new Connection(AgentSocket.this));
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable e) throws E {
        throw (E) e;
    }

    /** One agent's connection. */
    public static final class Connection extends Endpoint {
        private final AgentSocket socket;

        Connection(AgentSocket socket) {
            this.socket = socket;
        }

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            System.out.println("WS agent connected");
            socket.sessions.add(session);
            session.addMessageHandler(new MessageHandler.Whole<byte[]>() {
                @Override
                public void onMessage(byte[] message) {
                    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(message))) {
                        socket.platform.received(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        System.out.println("WS <- (not gzip) " + e);
                    }
                }
            });
            socket.sender.execute(() -> socket.sendMessagesFile(session));
        }

        @Override
        public void onClose(Session session, CloseReason reason) {
            System.out.println("WS agent disconnected: " + reason);
            socket.sessions.remove(session);
        }
    }
}
