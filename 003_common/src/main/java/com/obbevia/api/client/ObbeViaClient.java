/*
 * Sends JSON requests to the platform and turns each HTTP answer into a status, a reason phrase
 * and a parsed JSON payload. The client keeps the base URI, retry count, token, version and type
 * from its Builder unchanged for its life. Every call goes through jsonAPI, which resolves a
 * relative URI against the base, serialises the body once and passes it to exchange on each try.
 * license and getGenerationVersion then throw on a non-2xx status, while uploadVulnerableMethods
 * reports it as false.
 */
package com.obbevia.api.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.obbevia.api.data.LicenseData;
import com.obbevia.api.data.generation.BuildSystemClientType;
import com.obbevia.api.data.methods.VulnerableMethodUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * The platform's JSON-over-HTTP client. Sends {@code Authorization: Bearer <token>} when it has a
 * token, and {@code X-Client-Version} and {@code X-Client-Type}. A request that fails with an
 * IOException is tried again up to the retry count. Building one touches no network.
 */
public class ObbeViaClient implements Client {

    /**
     * The kinds of client, sent as {@code X-Client-Type}.
     */
    public enum Type {
        CLI
    }

    /**
     * Fields left unset stay null and the retry count stays 0, so a client built from a bare
     * Builder accepts only absolute URIs and tries each request once.
     */
    public static class Builder {
        private URI baseURI;
        private int retryCount;
        private String apiToken;
        private String clientVersion;
        private Type clientType;

        public Builder withBaseURI(URI baseURI) {
            this.baseURI = baseURI;
            return this;
        }

        /**
         * @param retryCount how often a failed request is tried again; null means never
         */
        public Builder withRetryCount(Integer retryCount) {
            this.retryCount = retryCount == null ? 0 : retryCount;
            return this;
        }

        public Builder withApiToken(String apiToken) {
            this.apiToken = apiToken;
            return this;
        }

        public Builder withClientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        public Builder withClientType(Type clientType) {
            this.clientType = clientType;
            return this;
        }

        public ObbeViaClient build() {
            return new ObbeViaClient(this);
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final URI baseURI;
    private final int retryCount;
    private final String apiToken;
    private final String clientVersion;
    private final Type clientType;

    /**
     * Copies the builder's values, so changing the builder after build() leaves this client as it
     * was.
     */
    private ObbeViaClient(Builder builder) {
        this.baseURI = builder.baseURI;
        this.retryCount = builder.retryCount;
        this.apiToken = builder.apiToken;
        this.clientVersion = builder.clientVersion;
        this.clientType = builder.clientType;
    }

    @Override
    public Response<JsonNode> jsonAPI(Method method, URI uri) throws IOException {
        return jsonAPI(method, uri, null);
    }

    @Override
    public Response<JsonNode> jsonAPI(Method method, URI uri, Object body) throws IOException {
        final URI target = resolve(uri);
        // The body is serialised before the loop, so every try sends the same bytes, and a body
        // Jackson cannot write fails before any request goes out.
        final byte[] bytes = body == null ? null : mapper.writeValueAsBytes(body);

        // Only an IOException leads to another try; a non-2xx answer that arrives is returned as
        // it is. With retryCount 2, tries 0, 1 and 2 run and the third failure is thrown, so at
        // most retryCount + 1 requests go out.
        for (int attempt = 0; ; attempt++) {
            try {
                return exchange(method, target, bytes);
            } catch (IOException ex) {
                if (attempt >= retryCount) {
                    throw ex;
                }
            }
        }
    }

    @Override
    public LicenseData license() throws IOException {
        final Response<JsonNode> response = jsonAPI(Method.GET, URI.create("license"));
        checkSuccess(response, "license");
        return mapper.treeToValue(response.getPayload(), LicenseData.class);
    }

    @Override
    public boolean uploadVulnerableMethods(VulnerableMethodUpload upload) throws IOException {
        final Response<JsonNode> response = jsonAPI(Method.POST, URI.create("vulnerable-methods"), upload);
        // A non-2xx status gives false rather than an exception; an IOException left after the
        // retries still propagates.
        return isSuccess(response.getStatusCode());
    }

    @Override
    public String getGenerationVersion(BuildSystemClientType type, String generation) throws IOException {
        // type.name() and generation are joined unescaped, so generation must be legal in a URI
        // path or URI.create throws IllegalArgumentException. The result is null when the payload
        // has no textual version field.
        final Response<JsonNode> response =
                jsonAPI(Method.GET, URI.create("generation-versions/" + type.name() + "/" + generation));
        checkSuccess(response, "generation version");
        return response.getPayload().path("version").textValue();
    }

    /**
     * Standard URI resolution applies: against a base path /api/v1/ the relative license becomes
     * /api/v1/license, but against /api/v1 it becomes /api/license, so the base needs its trailing
     * slash.
     */
    private URI resolve(URI uri) throws IOException {
        if (uri.isAbsolute()) {
            return uri;
        }
        if (baseURI == null) {
            throw new IOException("No API base URI to resolve " + uri + " against");
        }
        return baseURI.resolve(uri);
    }

    private Response<JsonNode> exchange(Method method, URI target, byte[] body) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) target.toURL().openConnection();
        try {
            // Every header is set before the body is written, since HttpURLConnection rejects
            // request properties once it is connected.
            conn.setRequestMethod(method.name());
            if (!Strings.isNullOrEmpty(apiToken)) {
                conn.setRequestProperty("Authorization", "Bearer " + apiToken);
            }
            if (clientVersion != null) {
                conn.setRequestProperty("X-Client-Version", clientVersion);
            }
            if (clientType != null) {
                conn.setRequestProperty("X-Client-Type", clientType.name());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }

            final int status = conn.getResponseCode();
            final String statusText = conn.getResponseMessage();
            // getInputStream throws for error statuses, so those statuses read the error stream,
            // which may be null; try-with-resources skips closing a null resource, and the body
            // then counts as empty.
            final InputStream in = isSuccess(status) ? conn.getInputStream() : conn.getErrorStream();
            final byte[] answer;
            try (InputStream is = in) {
                answer = in == null ? new byte[0] : ByteStreams.toByteArray(is);
            }
            return new Response<>(status, statusText, parse(answer));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * @return the JSON of the body, or a missing node when it is empty or no JSON
     */
    private JsonNode parse(byte[] answer) {
        try {
            return mapper.readTree(answer);
        } catch (IOException ex) {
            return MissingNode.getInstance();
        }
    }

    private static void checkSuccess(Response<JsonNode> response, String what) throws IOException {
        if (!isSuccess(response.getStatusCode())) {
            // For a 404 with the reason Not Found and no JSON body, the message is "The license
            // request failed: 404 Not Found", because trim drops the trailing space left by the
            // empty payload part.
            throw new IOException(String.format("The %s request failed: %d %s %s", what,
                    response.getStatusCode(), Strings.nullToEmpty(response.getStatusText()),
                    response.getPayload().isMissingNode() ? "" : response.getPayload()).trim());
        }
    }

    /**
     * Only 200 to 299 counts as success, so 204 passes and 304 does not.
     */
    private static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
