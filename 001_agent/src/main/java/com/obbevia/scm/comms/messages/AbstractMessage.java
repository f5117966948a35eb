package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.comms.messages.cron.CronScheduledScanMessage;
import com.obbevia.scm.comms.messages.cron.CronScheduledScanResultMessage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message between the agent and the platform. Its JSON names the concrete message in the
 * "type" property by simple class name, e.g. {"type":"HeartbeatMessage","taskId":null,...}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AgentMisconfiguredMessage.class, name = "AgentMisconfiguredMessage"),
        @JsonSubTypes.Type(value = CloseResources.class, name = "CloseResources"),
        @JsonSubTypes.Type(value = CronScheduledScanMessage.class, name = "CronScheduledScanMessage"),
        @JsonSubTypes.Type(value = CronScheduledScanResultMessage.class, name = "CronScheduledScanResultMessage"),
        @JsonSubTypes.Type(value = GatherPermissionsRequestMessage.class, name = "GatherPermissionsRequestMessage"),
        @JsonSubTypes.Type(value = GatherPermissionsResponseMessage.class, name = "GatherPermissionsResponseMessage"),
        @JsonSubTypes.Type(value = GetRepoRequestMessage.class, name = "GetRepoRequestMessage"),
        @JsonSubTypes.Type(value = GetRepoResponseMessage.class, name = "GetRepoResponseMessage"),
        @JsonSubTypes.Type(value = HeartbeatMessage.class, name = "HeartbeatMessage"),
        @JsonSubTypes.Type(value = LifecycleMessage.class, name = "LifecycleMessage"),
        @JsonSubTypes.Type(value = ListCollectionsRequestMessage.class, name = "ListCollectionsRequestMessage"),
        @JsonSubTypes.Type(value = ListCollectionsResponseMessage.class, name = "ListCollectionsResponseMessage"),
        @JsonSubTypes.Type(value = ListReposRequestMessage.class, name = "ListReposRequestMessage"),
        @JsonSubTypes.Type(value = ListReposResponseMessage.class, name = "ListReposResponseMessage"),
        @JsonSubTypes.Type(value = ProjectEvidenceCollectionRequestMessage.class, name = "ProjectEvidenceCollectionRequestMessage"),
        @JsonSubTypes.Type(value = VulnerableMethodsScanRequest.class, name = "VulnerableMethodsScanRequest"),
        @JsonSubTypes.Type(value = VulnerableMethodsScanResponse.class, name = "VulnerableMethodsScanResponse")
})
public abstract class AbstractMessage {

    private String taskId;
    private final Map<String, String> agentMetadata = new LinkedHashMap<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Map<String, String> getAgentMetadata() {
        return agentMetadata;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[taskId=" + taskId + "]";
    }
}
