/*
 * Builds a call graph for a Python project by running an Analyzer over its root directory. Public
 * method stubs are handed to the analyzer when the builder is created. build() then analyzes the
 * project and copies every reported call site into the graph and into the method set, so both stay
 * empty until build() runs.
 */
package com.obbevia.methods.python;

import com.obbevia.methods.CallGraph;
import com.obbevia.methods.CallGraphBuilder;
import com.obbevia.methods.CallSite;
import com.obbevia.methods.MethodInfo;
import com.obbevia.pysonar.Analyzer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PythonCallGraphBuilder implements CallGraphBuilder {

    private final Analyzer analyzer;
    private final Path projectRoot;
    private final CallGraph callGraph;
    private final Set<MethodInfo> methods;

    public PythonCallGraphBuilder(Path projectRoot) throws IOException {
        this(projectRoot, new ArrayList<MethodInfo>());

    }

    public PythonCallGraphBuilder(Path projectRoot, Collection<MethodInfo> publicMethods) throws IOException {
        this.projectRoot = projectRoot;
        this.analyzer = new Analyzer();
        // The stubs are copied into a fresh list before the analyzer receives them.
        this.analyzer.stubPublicMethods(projectRoot, new ArrayList<>(publicMethods));
        this.callGraph = new CallGraph();
        this.methods = new HashSet<>();
    }

    @Override
    public void build() throws IOException {
        this.analyzer.analyzeCallGraph(projectRoot);
        for (CallSite call : analyzer.getCallSites()) {
            this.callGraph.addEdge(call);
            // A method counts as defined only by appearing at either end of some call site.
            this.methods.add(call.getCallee());
            this.methods.add(call.getCaller());
        }
    }

    @Override
    public Set<MethodInfo> getMethodsDefined() {
        return methods;
    }

    @Override
    public CallGraph getCallGraph() {
        return callGraph;
    }
}
