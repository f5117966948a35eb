/*
 * Template for one language's method scan. scanMethods maps each requested MethodModel to a
 * MethodInfo, lets the subclass's visitor gather files, hands them to the subclass's scanner, and
 * turns each returned call chain back into MethodCallData through toMethodModel. Each result
 * carries the caller's own MethodModel for a found target. Subclasses supply the three abstract
 * hooks and may read publicMethodStubs.
 */
package com.obbevia.engine.methods;

import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.StoredFileVisitor;
import com.obbevia.engine.common.logging.LogEvents;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.methods.CallChain;
import com.obbevia.methods.CallSite;
import com.obbevia.methods.MethodInfo;
import com.obbevia.methods.MethodScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one language's method scanner over the files under a root: it finds the files, scans for the
 * asked-for methods and turns the call chains into {@link MethodCallData} carrying the asked-for
 * {@link MethodModel}. A scan that fails to read its input is logged and finds nothing.
 */
public abstract class BaseMethodsEngine implements MethodsEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseMethodsEngine.class);

    /**
     * Starts empty so subclasses can read it when withPublicMethodStubs was never called; the
     * setter keeps the given collection itself.
     */
    protected Collection<MethodInfo> publicMethodStubs = Collections.emptyList();

    @Override
    public MethodsEngine withPublicMethodStubs(Collection<MethodInfo> publicMethodStubs) {
        this.publicMethodStubs = publicMethodStubs;
        return this;
    }

    @Override
    public Collection<MethodCallData> scanMethods(Path root, Set<MethodCallData> methods, LogStream logStream) {
        List<MethodCallData> results = new ArrayList<>();
        // An empty request returns at once, without walking the tree.
        if (methods.isEmpty()) {
            return results;
        }

        // Keyed by MethodInfo: if two requested methods give equal MethodInfo, the later put wins,
        // and only that MethodModel can appear in the results.
        Map<MethodInfo, MethodModel> targets = new HashMap<>();
        for (MethodCallData method : methods) {
            targets.put(MethodUtils.getMethodInfo(method.getMethod()), method.getMethod());
        }

        try {
            StoredFileVisitor visitor = newFileVisitor();
            Files.walkFileTree(root, visitor);
            // With no matching files the method logs at debug and returns empty; no scanner is
            // created.
            if (visitor.getFiles().isEmpty()) {
                LOGGER.debug("No {} files under {}", visitor.getFileTypeLookedFor(), root);
                return results;
            }

            MethodScanner scanner = newScanner(root, visitor.getFiles(), targets.keySet());
            try {
                for (Map.Entry<MethodInfo, Collection<CallChain>> entry : scanner.scan().entrySet()) {
                    // Entries whose key is not one of the targets are dropped.
                    MethodModel method = targets.get(entry.getKey());
                    if (method != null) {
                        results.add(new MethodCallData(method, toCallChains(entry.getValue())));
                    }
                }
            } finally {
                // cleanup runs even when scan throws; if newScanner itself throws, there is no
                // scanner to clean up.
                scanner.cleanup();
            }
        } catch (IOException e) {
            // Failures while walking, creating or running the scanner are logged at warn, the
            // stack trace only at debug, and reported to the log stream; the method then returns
            // what it holds instead of throwing.
            String message = String.format("Unable to scan %s for vulnerable methods: %s", root, e.getMessage());
            LOGGER.warn(message);
            LOGGER.debug("Vulnerable methods scan failure", e);
            logStream.log(LogEvents.EVIDENCE_MATCHING_ISSUE, Stage.EVIDENCE_MATCHING, message);
        }
        return results;
    }

    /**
     * The visitor that collects this language's files.
     */
    protected abstract StoredFileVisitor newFileVisitor();

    /**
     * A scanner for the given methods over the files found under the root.
     */
    protected abstract MethodScanner newScanner(Path root, Collection<Path> files, Collection<MethodInfo> methods)
            throws IOException;

    /**
     * The platform's name of a method the scanner names.
     */
    protected abstract MethodModel toMethodModel(MethodInfo method);

    /**
     * Each chain becomes a list of calls in the chain's iteration order, so a chain of three sites
     * gives three Call objects with their line numbers.
     */
    private List<List<MethodCallData.Call>> toCallChains(Collection<CallChain> chains) {
        List<List<MethodCallData.Call>> callChains = new ArrayList<>();
        for (CallChain chain : chains) {
            List<MethodCallData.Call> calls = new ArrayList<>();
            for (CallSite site : chain) {
                calls.add(new MethodCallData.Call(
                        toMethodModel(site.getCaller()), toMethodModel(site.getCallee()), site.getLineNumber()));
            }
            callChains.add(calls);
        }
        return callChains;
    }
}
