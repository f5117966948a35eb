/*
 * Records calls between methods as a directed multigraph with MethodInfo vertices and CallSite
 * edges. A method's callers are its incoming edges. Strongly connected sets, and the subgraph for
 * each set, are computed on demand and cached for later lookups.
 */
package com.obbevia.methods;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.graph.DirectedPseudograph;
import org.jgrapht.graph.DirectedSubgraph;

public class CallGraph {

  /**
   * A pseudograph allows several call sites between the same two methods, and self-loops for
   * direct recursion.
   */
  private final DirectedGraph<MethodInfo, CallSite> graph =
      new DirectedPseudograph<MethodInfo, CallSite>(CallSite.class);

  private StrongConnectivityInspector<MethodInfo, CallSite> inspector =
    new StrongConnectivityInspector<MethodInfo, CallSite>(graph);

  private List<Set<MethodInfo>> stronglyConnectedSets;

  private HashMap<Set<MethodInfo>, DirectedSubgraph<MethodInfo, CallSite>>
    stronglyConnectedSubgraphs = new HashMap<>();
  
  /**
   * Returns the graph's incoming-edge set for the callee. When the lookup throws, for example for
   * a method never added as a vertex, it returns an empty set instead.
   */
  public Set<CallSite> callersFor(MethodInfo callee) {
    Set<CallSite> callers = new HashSet<>();

    try {
      callers = graph.incomingEdgesOf(callee);
    } catch (IllegalArgumentException iae) {
      // The callee is not a vertex of the graph; it has no callers.
    } catch (Throwable t) {
      // Any other failure also yields an empty set of callers.
    }
    return callers;
  }

  public void addEdge(CallSite callSite) {
    MethodInfo caller = callSite.getCaller();
    MethodInfo callee = callSite.getCallee();
    // Both endpoints are added first because the graph accepts edges only between existing
    // vertices. Re-adding a vertex changes nothing.
    graph.addVertex(caller);
    graph.addVertex(callee);
    graph.addEdge(caller, callee, callSite);
  }

  void removeEdge(CallSite callSite) {
    graph.removeEdge(callSite);
  }
  
  List<Set<MethodInfo>> stronglyConnectedSets() {
    // The list is computed on the first call and reused afterwards, so edges added later are not
    // reflected in it.
    if (stronglyConnectedSets == null) {
      stronglyConnectedSets = inspector.stronglyConnectedSets();
    }
    return stronglyConnectedSets;
  }
  
  DirectedSubgraph<MethodInfo, CallSite> stronglyConnectedSubgraphOf(
    CallSite callSite) {
    List<Set<MethodInfo>> stronglyConnectedSets = stronglyConnectedSets();
    Set<MethodInfo> callerCallee =
      Sets.newHashSet(callSite.getCaller(), callSite.getCallee());

    // Returns the subgraph of the first set that holds both endpoints. A call a->b with no path
    // from b back to a lies in no such set and yields null. A self-call a->a matches the singleton
    // set of a.
    for (Set<MethodInfo> set : stronglyConnectedSets) {
      if (set.containsAll(callerCallee)) {
        return subgraphForVertexSet(set);
      }
    }

    return null;
  }

  private DirectedSubgraph<MethodInfo, CallSite> subgraphForVertexSet(
    Set<MethodInfo> vertices) {
    DirectedSubgraph<MethodInfo, CallSite> subgraph =
      stronglyConnectedSubgraphs.get(vertices);
    if (subgraph == null) {
      // Passing null as the edge subset gives the subgraph induced by the vertex set. It is cached
      // under that set, so equal sets share one subgraph.
      subgraph = new DirectedSubgraph<>(graph, vertices, null);
      stronglyConnectedSubgraphs.put(vertices, subgraph);
    }

    return subgraph;
  }
}
