package com.obbevia.api.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.obbevia.api.data.LicenseData;
import com.obbevia.api.data.generation.BuildSystemClientType;
import com.obbevia.api.data.methods.VulnerableMethodUpload;

import java.io.IOException;
import java.net.URI;

/**
 * A client of the platform's JSON API. Relative URIs resolve against the client's base URI;
 * absolute ones are used as they are.
 */
public interface Client {

    /**
     * The HTTP methods the API uses.
     */
    enum Method {
        GET,
        POST
    }

    /**
     * Sends a request without body.
     *
     * @return the answer, whatever its status; its payload is the JSON body, or a missing node
     * @throws IOException when no answer could be had
     */
    Response<JsonNode> jsonAPI(Method method, URI uri) throws IOException;

    /**
     * Sends the body (when not null) as JSON.
     *
     * @return the answer, whatever its status; its payload is the JSON body, or a missing node
     * @throws IOException when no answer could be had
     */
    Response<JsonNode> jsonAPI(Method method, URI uri, Object body) throws IOException;

    /**
     * @return the licence of the agent's organisation
     * @throws IOException when the request fails or is refused
     */
    LicenseData license() throws IOException;

    /**
     * @return whether the platform accepted the upload
     * @throws IOException when no answer could be had
     */
    boolean uploadVulnerableMethods(VulnerableMethodUpload upload) throws IOException;

    /**
     * @return the version of the build system's helper tool that writes the given graph generation
     * @throws IOException when the request fails or the answer holds no version
     */
    String getGenerationVersion(BuildSystemClientType type, String generation) throws IOException;
}
