package com.obbevia.agent.util;

import java.net.URI;

/**
 * Unchecked error carrying the webhook URL that WebhookUrlParser could not parse.
 */
class WebhookParseException extends RuntimeException {

    WebhookParseException(final URI url) {
        super("unable to parse webhook URL: " + url);
    }

}
