/*
 * Runs a vulnerable-methods scan over a repository clone left behind by an earlier evidence
 * collection of the same scanId. The handler claims the clone path from the clone manager and
 * flattens the requested component, version and method data into one set of calls for the methods
 * engine. It then maps each call the engine returns back onto every component and version that
 * listed its method. Whether the scan succeeded, found no clone or failed, the claimed clone
 * directory is deleted and a response is sent.
 */
package com.obbevia.agent.services.task;

import com.google.common.eventbus.Subscribe;
import com.obbevia.agent.services.comm.CommsService;
import com.obbevia.agent.util.CommServiceLogStream;
import com.obbevia.api.data.methods.ComponentMethodMapper;
import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.clone.CloneManager;
import com.obbevia.engine.methods.MethodsEngine;
import com.obbevia.scm.comms.messages.SCMError;
import com.obbevia.scm.comms.messages.VulnerableMethodsScanRequest;
import com.obbevia.scm.comms.messages.VulnerableMethodsScanResponse;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VulnMethodListener implements TaskListener {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(VulnMethodListener.class);

    /**
     * Manages the cloned repositories.
     */
    private final CloneManager cloneManager;
    /**
     * Sends the response, and backs the log stream passed to the methods engine.
     */
    private final CommsService comms;
    private final MethodsEngine methodsEngine;

    @Inject
    public VulnMethodListener(final CommsService comms,
            final MethodsEngine methodsEngine,
            final CloneManager cloneManager) {
        this.comms = comms;
        this.cloneManager = cloneManager;
        this.methodsEngine = methodsEngine;
    }

    /**
     * The dispatcher posts these requests from its single vulnerable-methods thread, so such scans
     * are processed one after another.
     */
    @Subscribe
    public void vulnMethodsScan(final VulnerableMethodsScanRequest message) {

        LOGGER.info("Received a vulnerable methods scan for scanId={}",
                message.getScanId());

        final VulnerableMethodsScanResponse response
                = new VulnerableMethodsScanResponse();
        response.setScanId(message.getScanId());
        response.setTaskId(message.getTaskId());

        // Declared outside the try so the finally block can delete the clone once it has been
        // claimed, whatever happens afterwards.
        Path root = null;
        try {

            // A null result is treated as no clone for this scanId and answered with an error.
            // Otherwise this handler deletes the returned path itself in the finally block.
            root = this.cloneManager.cancelDeletion(message.getScanId());

            if (root == null) {
                final String errorMessage = String.format(
                        "Could not perform a vulnerable methods scan: no scan with id %s found",
                        message.getScanId());
                LOGGER.warn(errorMessage);
                response.setScmError(
                        new SCMError.Builder().withTitle(errorMessage).build());
            } else {

                LOGGER.info(
                        "Path acquired for vulnerable methods scan [scanId={}, path={}]",
                        message.getScanId(),
                        root);

                // Pull out all the methods we need to scan
                final Set<MethodCallData> scanMethods = new HashSet<>();
                // Maps each method to the components that list it and, per component, to the
                // versions. Example: if component 7 lists method M for versions 1.0 and 1.1, the
                // entry becomes M -> {7 -> {1.0, 1.1}}. Meanwhile, scanMethods collects the call
                // data in a set, so equal entries are scanned once.
                final Map<MethodModel, Map<Long, Set<String>>> methodComponentMap = new HashMap<>();
                final ComponentMethodMapper methods
                        = message.getVulnerableMethods();
                for (final ComponentMethodMapper.ComponentContext componentContext : methods) {

                    final Long componentId = componentContext.getComponentId();

                    for (final ComponentMethodMapper.VersionMethodData versionMethodData : componentContext) {
                        final String version
                                = versionMethodData.getVersion();

                        final Collection<MethodCallData> methodCallDataForVersion
                                = versionMethodData.getMethodCallData();

                        for (final MethodCallData methodCallData : methodCallDataForVersion) {

                            final MethodModel method
                                    = methodCallData.getMethod();

                            Map<Long, Set<String>> componentMapForMethod
                                    = methodComponentMap.get(method);

                            // The inner map and the version set are created on first use of a
                            // method or a component.
                            if (componentMapForMethod == null) {
                                componentMapForMethod = new HashMap<>();
                                methodComponentMap.put(method, componentMapForMethod);
                            }

                            Set<String> versions
                                    = componentMapForMethod.get(componentId);

                            if (versions == null) {
                                versions = new HashSet<>();
                                componentMapForMethod.put(componentId, versions);
                            }

                            versions.add(version);

                            scanMethods.add(methodCallData);
                        }

                    }
                }

                LOGGER.info(
                        "Initiating vulnerable methods scan for scanId={}",
                        message.getScanId());

                final CommServiceLogStream logStream =
                        new CommServiceLogStream(this.comms,
                                message.getTaskId(),
                                message.getScanId());

                // Only the calls the engine returns are written into the response.
                final Collection<MethodCallData> results
                        = this.methodsEngine.scanMethods(root,
                                scanMethods,
                                logStream);

                // Build the result model using the original relations between
                // components and the methods in them
                final ComponentMethodMapper vulnerableMethodScanResult = response.getVulnerableMethods();
                for (final MethodCallData methodCallData : results) {
                    // The relation is rebuilt by method. Continuing the example, a returned call
                    // for M is added under component 7 for both 1.0 and 1.1.
                    final Map<Long, Set<String>> componentVersionMap = methodComponentMap.get(methodCallData.getMethod());
                    for (final Map.Entry<Long, Set<String>> entry : componentVersionMap.entrySet()) {
                        final Long componentId = entry.getKey();
                        final Set<String> versions = entry.getValue();
                        final ComponentMethodMapper.ComponentContext componentContext
                                = vulnerableMethodScanResult.componentContext(
                                        componentId);
                        for (final String version : versions) {
                            componentContext.addMethodData(version,
                                    methodCallData);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure, including one from the engine, becomes an SCM error with the
            // exception's message and stack trace. Results already added stay in the response.
            final String errorMessage = String.format(
                    "Couldn't perform a vulnerable methods scan [id=%s, error=%s]",
                    message.getScanId(), ex.getMessage());

            response
                    .setScmError(
                            new SCMError.Builder().withTitle(errorMessage).withStackTrace(ex).build());

            LOGGER.debug(errorMessage, ex);
        } finally {
            // Runs on every path; deleteQuietly ignores errors, so a failed delete cannot stop the
            // response being sent.
            if (root != null) {
                LOGGER.info("Deleting cloned repo directory: {}", root);
                FileUtils.deleteQuietly(root.toFile());
            }

            this.comms.sendMessage(response);
        }
    }
}
