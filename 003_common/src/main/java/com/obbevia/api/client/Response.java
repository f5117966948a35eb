package com.obbevia.api.client;

/**
 * An HTTP answer: status and payload.
 *
 * @param <T> the payload's type
 */
public class Response<T> {

    private final int statusCode;
    private final String statusText;
    private final T payload;

    public Response(int statusCode, String statusText, T payload) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.payload = payload;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the reason phrase of the status line (may be null)
     */
    public String getStatusText() {
        return statusText;
    }

    public T getPayload() {
        return payload;
    }
}
