// Stand-in for the vendor platform: its HTTP API, the SCM hosts' REST APIs and the agent websocket.
package com.obbevia.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Stand-in for the vendor platform. Serves, on 127.0.0.1:{@code port}, the platform's HTTP API
 * (activation, agent releases, licence, match, agent events, vulnerable-methods upload,
 * generation versions) and GitHub- and Bitbucket-Server-style repository listing; on
 * {@code port + 1} the agent websocket at {@link #WEBSOCKET_PATH}. Answers come from the files of
 * a data folder; everything it receives is printed to stdout and kept for in-process tests.
 *
 * <p>Start: {@code java -jar platform-1.0.0-jar-with-dependencies.jar <port> <data-dir> [messages-file]},
 * or {@link #start(int, Path, Path)} from a test (port 0 picks free ports).
 */
public final class PlatformStandIn {

    public static final String WEBSOCKET_PATH = "/agent";

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** One HTTP request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final Path dataDir;
    private final Path messagesFile;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final List<Request> requests = new ArrayList<>();
    private final List<String> socketMessages = new ArrayList<>();
    private final ScmApi scmApi;
    private final MatchApi matchApi;

    private HttpServer http;
    private ExecutorService httpThreads;
    private AgentSocket socket;

    private PlatformStandIn(Path dataDir, Path messagesFile) {
        this.dataDir = dataDir;
        this.messagesFile = messagesFile;
        this.scmApi = new ScmApi(this);
        this.matchApi = new MatchApi(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar platform-1.0.0-jar-with-dependencies.jar <port> <data-dir> [messages-file]");
            System.exit(2);
        }
        PlatformStandIn platform = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? Paths.get(args[2]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(platform::stop));
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in: HTTP on {@code port}, the websocket on {@code port + 1}.
     *
     * @param port the HTTP port, or 0 for any free pair of ports
     * @param dataDir the data folder
     * @param messagesFile JSON messages, one a line, sent to every agent that connects; may be null
     */
    public static PlatformStandIn start(int port, Path dataDir, Path messagesFile) throws IOException {
        PlatformStandIn platform = new PlatformStandIn(dataDir, messagesFile);
        IOException failure = null;
        for (int attempt = 0; attempt < (port == 0 ? 20 : 1); attempt++) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            try {
                platform.socket = AgentSocket.start(platform, server.getAddress().getPort() + 1);
            } catch (IOException e) {
                server.stop(0);
                failure = e;
                continue;
            }
            server.createContext("/", platform::handle);
            platform.httpThreads = Executors.newCachedThreadPool();
            server.setExecutor(platform.httpThreads);
            server.start();
            platform.http = server;
            System.out.println("Platform stand-in: API " + platform.getApiUrl()
                    + " websocket " + platform.getWebSocketUrl() + " data " + dataDir);
            return platform;
        }
        throw failure;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            httpThreads.shutdownNow();
            http = null;
        }
        if (socket != null) {
            socket.stop();
            socket = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The {@code apiUrl} setting that points the agent here, e.g. {@code http://127.0.0.1:8111/}. */
    public URI getApiUrl() {
        return URI.create("http://127.0.0.1:" + getPort() + "/");
    }

    /** The {@code webSocketUrl} setting that points the agent here. */
    public URI getWebSocketUrl() {
        return URI.create("ws://127.0.0.1:" + (getPort() + 1) + WEBSOCKET_PATH);
    }

    /** The HTTP requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The websocket messages received so far (ungzipped JSON), oldest first. */
    public List<String> getSocketMessages() {
        synchronized (socketMessages) {
            return new ArrayList<>(socketMessages);
        }
    }

    /** Waits until a request that {@code test} accepts has arrived; null on time-out. */
    public Request awaitRequest(Predicate<Request> test, long timeoutMillis) throws InterruptedException {
        return await(requests, test, timeoutMillis);
    }

    /** Waits until a websocket message that {@code test} accepts has arrived; null on time-out. */
    public String awaitSocketMessage(Predicate<String> test, long timeoutMillis) throws InterruptedException {
        return await(socketMessages, test, timeoutMillis);
    }

    /** Sends one JSON message (gzip, binary frame) to every connected agent; returns how many got it. */
    public int send(String json) throws IOException {
        return socket.send(json);
    }

    /** The number of agents connected to the websocket now. */
    public int getConnectedAgents() {
        return socket.getSessionCount();
    }

    private static <T> T await(List<T> list, Predicate<T> test, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (list) {
            while (true) {
                for (T item : list) {
                    if (test.test(item)) {
                        return item;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                list.wait(left);
            }
        }
    }

    void received(String json) {
        System.out.println("WS <- " + json);
        synchronized (socketMessages) {
            socketMessages.add(json);
            socketMessages.notifyAll();
        }
    }

    Path getMessagesFile() {
        return messagesFile;
    }

    /** Agent tokens: those issued by activation and those of {@code agent-tokens.txt}. */
    boolean isAgentToken(String token) {
        return token != null && (issuedTokens.contains(token) || readLines("agent-tokens.txt").contains(token));
    }

    /** The non-blank, non-comment lines of a data file, trimmed; empty when the file is absent. */
    List<String> readLines(String name) {
        Path file = dataDir.resolve(name);
        if (!Files.isRegularFile(file)) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    result.add(trimmed);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return result;
    }

    /** A JSON data file; a missing node when the file is absent. */
    JsonNode readJson(String name) {
        Path file = dataDir.resolve(name);
        if (!Files.isRegularFile(file)) {
            return MAPPER.missingNode();
        }
        try {
            return MAPPER.readTree(file.toFile());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** An HTTP answer: a status, a JSON body (null for none) and extra headers. */
    static final class Answer {
        final int status;
        final Object body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    static Answer answer(int status, Object body) {
        return new Answer(status, body);
    }

    static ObjectNode object() {
        return JsonNodeFactory.instance.objectNode();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Request request = new Request(method, exchange.getRequestURI().toString(), body);
        System.out.println("HTTP " + request);

        Answer result;
        try {
            result = route(method, path, exchange, body);
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            result = answer(500, object().put("message", String.valueOf(e)));
        }
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }

        byte[] bytes = result.body == null ? new byte[0] : MAPPER.writeValueAsBytes(result.body);
        if (result.body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        result.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(result.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String method, String path, HttpExchange exchange, String body) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.startsWith("/api/v3/") && method.equals("GET")) {
            return scmApi.github(path.substring("/api/v3".length()), auth);
        }
        if (path.startsWith("/rest/api/1.0/") && method.equals("GET")) {
            return scmApi.bitbucket(path.substring("/rest/api/1.0".length()), auth);
        }
        String[] parts = path.split("/");
        switch (method + " " + path) {
        case "POST /agents/activation/activate":
            return activate(body);
        case "GET /agent-releases/CLI":
            JsonNode releases = readJson("agent-releases.json");
            return answer(200, releases.isMissingNode() ? JsonNodeFactory.instance.arrayNode() : releases);
        case "GET /license":
            // Always the unpaid plan: no setting or data file changes it.
            return answer(200, object().put("planType", "OPEN"));
        case "POST /match":
            return isAgentToken(bearer(auth)) ? matchApi.match(body) : unauthorized();
        case "POST /agent-events/incoming":
        case "POST /vulnerable-methods":
            return answer(200, null);
        default:
            break;
        }
        if (method.equals("GET") && parts.length == 4 && parts[1].equals("generation-versions")) {
            JsonNode version = readJson("generation-versions.json").path(parts[2]).path(parts[3]);
            return version.isTextual()
                    ? answer(200, object().put("version", version.textValue()))
                    : answer(404, object().put("message", "No such generation"));
        }
        return answer(404, object().put("message", "Not found"));
    }

    private Answer activate(String body) {
        JsonNode request;
        try {
            request = MAPPER.readTree(body);
        } catch (IOException e) {
            return answer(400, object().put("message", "Not JSON"));
        }
        String token = request.path("token").asText();
        if (!readLines("activation-tokens.txt").contains(token)) {
            return answer(404, object().put("message", "Unknown activation token"));
        }
        if (request.path("complete").asBoolean()) {
            return answer(200, object());
        }
        String agentToken = UUID.randomUUID().toString();
        issuedTokens.add(agentToken);
        String config = "agentAuthorization: " + agentToken + "\n"
                + "apiUrl: " + getApiUrl() + "\n"
                + "webSocketUrl: " + getWebSocketUrl() + "\n";
        return answer(200, object()
                .put("configFileContents", config)
                .put("scmType", "GIT")
                .put("agentType", "CLI"));
    }

    static Answer unauthorized() {
        return answer(401, object().put("message", "Unauthorized"));
    }

    /** The token of an {@code Authorization: Bearer X} header, or null. */
    static String bearer(String auth) {
        return auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()).trim() : null;
    }
}
