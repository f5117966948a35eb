package com.obbevia.scm.comms.messages;

/**
 * Asks for the collections (organizations, projects) the credentials can see.
 */
public class ListCollectionsRequestMessage extends SCMRequestMessage {
}
