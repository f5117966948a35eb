package com.obbevia.methods;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Reports, for each vulnerable method, the call chains that reach it from entry points that have
 * no callers.
 */
public class VulnerablePartsDetector implements MethodScanner {

    private final Collection<MethodInfo> vulnerableMethods;
    private final EntryPointResolver entryPointResolver;
    private final CallGraphBuilder callGraphBuilder;
    private final Cleaner cleaner;

    /**
     * VulnerablePartsDetector checks if vulnerable part of the binary is used or not.
     *
     * @param vulnerableMethods List of vulnerable methods
     * @param entryPointResolver EntryPointResolver
     * @param callGraphBuilder Creates callgraph for the binary
     * @param cleaner An interface for implementation that needs to run after method scanning.
     *                Usually for cleanup and resource deallocation (e.g. deleting temporary folder).
     */
    public VulnerablePartsDetector(Collection<MethodInfo> vulnerableMethods, EntryPointResolver entryPointResolver, CallGraphBuilder callGraphBuilder, Cleaner cleaner) throws IOException {
        this.vulnerableMethods = vulnerableMethods;
        this.entryPointResolver = entryPointResolver;
        this.callGraphBuilder = callGraphBuilder;
        this.cleaner = cleaner;
    }

    @Override
    public MethodScanner stubPublicMethods(Collection<MethodInfo> publicMethods) {
        return this;
    }

    @Override
    public Map<MethodInfo, Collection<CallChain>> scan() throws IOException {
        // Every scan runs build again before the chains are read.
        callGraphBuilder.build();
        return getVulnerableMethodsCallChain();
    }

    @Override
    public boolean vulnerableMethodsAreDefined() throws IOException {
        Set<MethodInfo> methodsDefined = callGraphBuilder.getMethodsDefined();

        // The set read above is checked after build. It holds the built methods only when the
        // builder returns its live set, as PythonCallGraphBuilder does.
        if (methodsDefined.isEmpty()) {
            callGraphBuilder.build();
        }

        // This is true when vulnerableMethods is empty.
        return methodsDefined.containsAll(vulnerableMethods);
    }

    private Map<MethodInfo, Collection<CallChain>> getVulnerableMethodsCallChain() {
        CallGraph callGraph = callGraphBuilder.getCallGraph();

        CallChainsInspector inspector = new CallChainsInspector(callGraph);

        // The map is keyed by the method each chain starts at.
        Map<MethodInfo, Collection<CallChain>> callChains =
                inspector.callChainsFrom(vulnerableMethods);

        Map<MethodInfo, Collection<CallChain>> vulnerableMethodsCallChains = Maps.newHashMap();

        for (Map.Entry<MethodInfo, Collection<CallChain>> entry : callChains.entrySet()) {
            // The key of the entry is the start of its call chains
            MethodInfo startOfCallChain = entry.getKey();

            // Only chains starting at a method that has no caller and is an
            // EntryPoint method are kept
            boolean methodHasNoCallerAndIsEntryPoint =
                callGraph.callersFor(startOfCallChain).isEmpty() &&
                entryPointResolver.isEntryPoint(startOfCallChain);

            if (methodHasNoCallerAndIsEntryPoint) {
                 for (CallChain callChain : entry.getValue()) {
                    // The callee of a chain's last call is the vulnerable method it reaches.
                    // Chains are grouped by that method, and the set drops duplicate chains.
                    MethodInfo vulnerableMethod = callChain.last().getCallee();
                    if (vulnerableMethodsCallChains.get(vulnerableMethod) == null)
                        vulnerableMethodsCallChains.put(vulnerableMethod, Sets.<CallChain>newHashSet(callChain));
                    else
                        vulnerableMethodsCallChains.get(vulnerableMethod).add(callChain);
                }
            }
        }

        // A vulnerable method reached by no kept chain is absent from the map, not mapped to an
        // empty collection.
        return vulnerableMethodsCallChains;
    }

    @Override
    public void cleanup() {
        cleaner.clean();
    }
}
