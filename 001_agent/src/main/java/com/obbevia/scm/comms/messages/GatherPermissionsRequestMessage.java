package com.obbevia.scm.comms.messages;

/**
 * Asks what the agent's (or the given) credentials may do on the source code host.
 */
public class GatherPermissionsRequestMessage extends SCMRequestMessage {
}
