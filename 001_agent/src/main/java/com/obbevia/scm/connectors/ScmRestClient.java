package com.obbevia.scm.connectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obbevia.scm.core.SCMAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * GETs JSON from a source code host's REST API; shared by the connectors.
 */
final class ScmRestClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One answer: its JSON body and its headers (names in any case). */
    static final class Reply {
        final JsonNode body;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        private Reply(JsonNode body) {
            this.body = body;
        }
    }

    private final String hostKind;
    private final Proxy proxy;

    /**
     * @param hostKind names the host in error messages, e.g. "GitHub"
     * @param proxy the proxy to go through, or null for the JVM's default
     */
    ScmRestClient(String hostKind, Proxy proxy) {
        this.hostKind = hostKind;
        this.proxy = proxy;
    }

    /**
     * The Authorization header for the credentials: {@code <tokenScheme> <token>} when there is a
     * token, else Basic with username and password, else null.
     */
    static String authorization(SCMAuth auth, String tokenScheme) {
        if (auth == null) {
            return null;
        }
        if (StringUtils.isNotEmpty(auth.getAuthToken())) {
            return tokenScheme + " " + auth.getAuthToken();
        }
        if (StringUtils.isNotEmpty(auth.getUsername())) {
            final String pair = auth.getUsername() + ":" + StringUtils.defaultString(auth.getPassword());
            return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /**
     * GETs the URL; an answer other than 2xx throws an IOException telling the status and body.
     */
    Reply get(String url, String authorization) throws IOException {
        final URL u = new URL(url);
        final HttpURLConnection conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        try {
            conn.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            final int status = conn.getResponseCode();
            if (status / 100 != 2) {
                String body = "";
                try (InputStream err = conn.getErrorStream()) {
                    if (err != null) {
                        body = IOUtils.toString(err, StandardCharsets.UTF_8).trim();
                    }
                }
                throw new IOException(String.format("%s answered %d %s to GET %s%s", hostKind, status,
                        StringUtils.defaultString(conn.getResponseMessage()), url, body.isEmpty() ? "" : ": " + body));
            }
            final Reply reply;
            try (InputStream in = conn.getInputStream()) {
                reply = new Reply(MAPPER.readTree(in));
            }
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    reply.headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The field's text, or null when it is missing or null.
     */
    static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }
}
