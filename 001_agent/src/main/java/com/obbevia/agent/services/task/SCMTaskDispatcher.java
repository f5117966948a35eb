/*
 * Routes incoming messages to the registered listeners on one of three thread pools. The
 * constructor registers every listener with a private Guava event bus. The first dispatch lazily
 * reads the agent configuration and creates the pools. Each message is then posted on the bus from
 * a pool thread, so the bus calls the subscriber methods whose parameter type accepts it. Evidence
 * collection requests, vulnerable-methods scans and all other messages each get their own pool.
 */
package com.obbevia.agent.services.task;

import com.google.common.eventbus.EventBus;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.scm.comms.messages.AbstractMessage;
import com.obbevia.scm.comms.messages.ProjectEvidenceCollectionRequestMessage;
import com.obbevia.scm.comms.messages.VulnerableMethodsScanRequest;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCMTaskDispatcher implements TaskDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            SCMTaskDispatcher.class);

    private final EventBus eventPublisher;
    private final ConfigService configService;

    /**
     * Null until the first dispatch; the null check on scanExecutor is what marks initialisation
     * as done.
     */
    private ExecutorService scanExecutor;
    private ExecutorService vulnMethodExecutor;
    private ExecutorService defaultTaskExecutor;

    @Inject
    public SCMTaskDispatcher(ConfigService configService,
            Set<TaskListener> taskListeners) {
        this.configService = configService;
        this.eventPublisher = new EventBus();
        for (TaskListener listener : taskListeners) {
            this.eventPublisher.register(listener);
        }
    }

    private void init() {

        final AgentConfig agentConfig = configService.getConfiguration();

        final int scanMaxConcurrency = agentConfig.getScanMaxConcurrency();
        // A zero or negative limit aborts initialisation before any pool exists, so scanExecutor
        // stays null and the next dispatch tries again.
        if (scanMaxConcurrency <= 0) {
            throw new IllegalArgumentException(
                    "invalid value for scanMaxConcurrency: "
                            + scanMaxConcurrency);
        }
        // Example: a limit of 4 lets up to four evidence collections run at once while further
        // ones queue. Vulnerable-methods scans run one at a time, and other tasks get threads on
        // demand.
        scanExecutor = Executors.newFixedThreadPool(scanMaxConcurrency);
        vulnMethodExecutor = Executors.newSingleThreadExecutor();
        defaultTaskExecutor = Executors.newCachedThreadPool();
        final Runtime runtime = Runtime.getRuntime();

        // On JVM shutdown each pool is interrupted in its own try block, so a failure tearing down
        // one still lets the others be stopped.
        runtime.addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    scanExecutor.shutdownNow();
                } catch (Exception e) {
                    LOGGER.debug("Unable to tear down the scan Executor", e);
                }
                try {
                    vulnMethodExecutor.shutdownNow();
                } catch (Exception e) {
                    LOGGER.debug(
                            "Unable to tear down the vuln method Executor", e);
                }
                try {
                    defaultTaskExecutor.shutdownNow();
                } catch (Exception e) {
                    LOGGER.debug(
                            "Unable to tear down the default task Executor", e);
                }
            }
        }));
    }

    @Override
    public void dispatch(final AbstractMessage message) {
        // Locking on the class object makes init run once even when several threads dispatch the
        // first messages together.
        synchronized (SCMTaskDispatcher.class) {
            if (scanExecutor == null) {
                init();
            }
        }
        final Executor executor;
        if (message instanceof ProjectEvidenceCollectionRequestMessage) {
            executor = scanExecutor;
        } else if (message instanceof VulnerableMethodsScanRequest) {
            executor = vulnMethodExecutor;
        } else {
            executor = defaultTaskExecutor;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventPublisher.post(message);
            }
        });
    }

}
