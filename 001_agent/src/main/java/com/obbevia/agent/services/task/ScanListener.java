/*
 * Handles evidence collection requests: it clones the requested repository, scans it and uploads
 * the report. Log output and errors go back to the server through a log stream tied to the task
 * and scan ids. After the scan, the clone is not deleted at once but handed to the clone manager
 * for delayed deletion, so a vulnerable-methods scan of the same scanId can reuse it. A single
 * instance is shared through injection.
 */
package com.obbevia.agent.services.task;

import com.google.common.eventbus.Subscribe;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ScanContainer;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScanServiceConfig;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.util.CommServiceLogStream;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.clone.CloneManager;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.scm.comms.messages.ProjectEvidenceCollectionRequestMessage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScanListener implements TaskListener {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(ScanListener.class);
    /** How long a clone is kept for a following vulnerable-methods scan of its scanId. */
    private static final long CLONE_KEPT_MS = TimeUnit.HOURS.toMillis(1);

    private final ConfigService configService;
    private final CommsService commsService;
    private final ScanService scanService;
    private final ScmActionService scmActionService;
    private final CloneManager cloneManager;

    @Inject
    public ScanListener(
            final ConfigService configService,
            final CommsService commsService,
            final ScanService scanService,
            final ScmActionService scmActionService,
            final CloneManager cloneManager) {
        this.configService = configService;
        this.commsService = commsService;
        this.scanService = scanService;
        this.scmActionService = scmActionService;
        this.cloneManager = cloneManager;
    }

    /**
     * Entry point from the event bus. The log stream is closed in all cases, and a failure closing
     * it is only logged, so it cannot mask the outcome of the collection.
     */
    @Subscribe
    public void onWebSocketScanMessage(final ProjectEvidenceCollectionRequestMessage message) {

        final String taskId = message.getTaskId();
        final String scanId = message.getScanId();

        final CommServiceLogStream logStream = new CommServiceLogStream(this.commsService,
                taskId,
                scanId);
        try {
            collectEvidence(message, logStream);
        } finally {
            try {
                logStream.close();
            } catch (Exception e) {
                LOGGER.debug("Unable to close logStream", e);
            }
        }
    }

    /**
     * Clone, scan and report run in that order. A failure at any stage is reported through the
     * scan service's error handler with the same log stream; only a clone or scan failure stops
     * the later stages.
     */
    private void collectEvidence(
            final ProjectEvidenceCollectionRequestMessage message,
            final LogStream logStream) {

        final AgentConfig agentConfig = this.configService.getConfiguration();

        final String scanId = message.getScanId();
        // URI.create throws IllegalArgumentException on a malformed URL; that happens before
        // cloning and escapes this method.
        final URI url = URI.create(message.getScmUrl());

        // Upload is always requested; the scan directory is added only once the clone succeeds.
        final ScanServiceConfig.Builder builder =
                new ScanServiceConfig.Builder()
                        .withConfig(agentConfig)
                        .withLogStream(logStream)
                        .withRepoUrl(message.getScmUrl())
                        .withScanId(scanId)
                        .withUpload(true);

        final File scanDir;
        // A clone failure ends the task here. It is reported like a scan failure, and nothing is
        // scanned or uploaded.
        try {
            scanDir =
                    this.scmActionService.clone(url,
                            logStream);
            builder
                    .withScanDir(scanDir);
        } catch (Exception e) {
            LOGGER.debug(
                    "Unable to clone \"{}\"",
                    url,
                    e);
            // The clone error is wrapped as an IO collection error whose message includes the URL
            // and the cause's message.
            this.scanService.handleScanError(
                    new CollectionException(CollectionErrorType.IO, "Unable to clone " + url + ": " + e.getMessage()).initCause(e),
                    logStream);
            return;
        }

        final ScanServiceConfig scanConfig = builder.build();

        final ScanContainer scanContainer;

        try {
            scanContainer =
                    this.scanService.performScan(scanConfig);
        } catch (CollectionException e) {
            LOGGER.debug("Backtrace for build data collection:", e);

            LOGGER.error("Error while collecting build data: {}", e.getMessage());

            // Only CollectionException is reported here. Any other exception from the scan leaves
            // this method, although the finally block still schedules the clone's deletion.
            this.scanService.handleScanError(e, logStream);

            return;
        } finally {
            // The clone is kept for a vulnerable-methods scan of this scanId, then deleted by the
            // clone manager (at once on CloseResources).
            this.cloneManager.scheduleDeletion(scanId, scanDir.toPath(), CLONE_KEPT_MS);
        }

        try {
            // Reached only when the scan succeeded. An IOException while building or sending the
            // report is reported as an IO collection error with a fixed message.
            this.scanService.buildReport(scanConfig,
                    scanContainer);
        } catch (IOException e) {
            LOGGER.debug("Backtrace for build report:", e);

            final String msg =
                    "Error while transmitting scan data";

            LOGGER.error("{}: {}", msg, e.getMessage());

            this.scanService.handleScanError(
                    new CollectionException(CollectionErrorType.IO, msg).initCause(e),
                    logStream);

        }
    }
}
