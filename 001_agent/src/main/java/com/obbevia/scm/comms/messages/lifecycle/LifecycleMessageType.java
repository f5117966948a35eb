package com.obbevia.scm.comms.messages.lifecycle;

/**
 * Where a scan stage is: started, ended, or reporting an issue.
 */
public enum LifecycleMessageType {
    START,
    END,
    ISSUE
}
