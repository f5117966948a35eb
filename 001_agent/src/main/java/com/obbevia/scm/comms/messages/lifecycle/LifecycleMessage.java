package com.obbevia.scm.comms.messages.lifecycle;

import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.comms.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of a scan: a stage started or ended, or issues met in it.
 */
public class LifecycleMessage extends AbstractMessage {

    private String scanId;
    private Stage stage;
    private LifecycleMessageType messageType;
    private final List<LifecycleIssue> issues = new ArrayList<>();

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public LifecycleMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(LifecycleMessageType messageType) {
        this.messageType = messageType;
    }

    public List<LifecycleIssue> getIssues() {
        return issues;
    }
}
