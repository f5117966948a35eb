/*
 * Runs ObbeViaClient against a JDK HttpServer on loopback, created fresh before each test and
 * stopped after it. The handlers record what each request carried into seen, and the assertions
 * check both the Response the client returns and what the server actually received.
 */
package com.obbevia.api.client;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ObbeViaClientTest {

    private HttpServer server;
    private URI base;
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the OS pick a free port, read back when base is built; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/me", exchange -> {
            seen.put("path", exchange.getRequestURI().getPath());
            // String.valueOf turns a missing header into the text "null", since ConcurrentHashMap
            // rejects null values, and the assertion then shows it was absent.
            seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("X-Client-Type")));
            answer(exchange, 200, "{\"username\":\"alice\"}");
        });
        server.createContext("/api/missing", exchange -> answer(exchange, 404, "{\"message\":\"no such thing\"}"));
        server.start();
        // The trailing slash matters for URI resolution: "me" against ".../api/" gives "/api/me",
        // while without the slash it would give "/me".
        base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII bodies are not
        // cut short.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Client client() {
        return new ObbeViaClient.Builder()
                .withBaseURI(base)
                .withRetryCount(null)
                .withApiToken("secret-token")
                .withClientVersion("1.0.0")
                .withClientType(ObbeViaClient.Type.CLI)
                .build();
    }

    @Test
    public void relativeUriResolvesAgainstBaseAndSendsBearerToken() throws IOException {
        Response<JsonNode> response = client().jsonAPI(Client.Method.GET, URI.create("me"));

        assertEquals(200, response.getStatusCode());
        assertEquals("alice", response.getPayload().path("username").textValue());
        assertEquals("/api/me", seen.get("path"));
        // The configured API token must arrive as a Bearer Authorization header.
        assertEquals("Bearer secret-token", seen.get("auth"));
        assertEquals("CLI", seen.get("type"));
    }

    @Test
    public void errorStatusIsReturnedAsResponse() throws IOException {
        // A 404 comes back as an ordinary Response with its JSON body parsed, not as an exception.
        Response<JsonNode> response = client().jsonAPI(Client.Method.POST, URI.create("missing"), new Object[0]);

        assertEquals(404, response.getStatusCode());
        assertEquals("no such thing", response.getPayload().path("message").textValue());
    }
}
