package com.obbevia.methods;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.DirectedSubgraph;

/**
 * Creates paths from {@link MethodInfo} nodes in a graph of strongly connected
 * subgraphs. Finds the shortest paths possible in the graph.
 */
class CallChainsInspector {
  
  private final CallGraph callGraph;
  
  CallChainsInspector(CallGraph callGraph) {
    this.callGraph = callGraph;
  }
  
  /**
   * Traverse backwards from all of the target methods to find call chains
   * leading to them.  The search for call chains terminates when there are
   * no more undiscovered callers.  Inside a strongly connected subgraph, the
   * shortest path from each entry into the subgraph is used.
   *
   * @param targetMethods
   *   A collection of target methods to find call chains to.
   *
   * @return
   *   Map from each reached {@link MethodInfo} to the {@link CallChain}s
   *   that lead from it to the target methods.
   */
  Map<MethodInfo, Collection<CallChain>> callChainsFrom(
    Collection<MethodInfo> targetMethods) {
    HashMap<MethodInfo, Collection<CallChain>> result = new HashMap<>();

    // Each target gets its own search state, so a call site can be walked once per target; results
    // are merged into one map.
    for (MethodInfo method : targetMethods) {
      HashMap<MethodInfo, Collection<CallChain>> callChains = new HashMap<>();
      LinkedList<CallSite> queue = new LinkedList<>();
      Set<CallSite> discoveredCallSites = new HashSet<>();

      // An empty set marks the target itself, so the first call site reached yields a one-element
      // chain.
      callChains.put(method, new HashSet<CallChain>());

      Set<CallSite> sites = callGraph.callersFor(method);

      if (sites.isEmpty()) {
        merge(result, callChains);
        continue;
      } else {
        queue.addAll(sites);
      }

      // This is a breadth-first walk backwards through callers; the queue may hold duplicates,
      // which the discovered set skips.
      while (!queue.isEmpty()) {
        CallSite callSite = queue.pop();

        if (discoveredCallSites.contains(callSite)) {
          continue;
        } else {
          discoveredCallSites.add(callSite);
        }

        MethodInfo caller = callSite.getCaller();
        MethodInfo callee = callSite.getCallee();

        DirectedSubgraph<MethodInfo, CallSite> subgraph =
          callGraph.stronglyConnectedSubgraphOf(callSite);

        boolean isStronglyConnected = subgraph != null;

        if (isStronglyConnected) {
          Set<CallSite> callersOfSubgraph = callersOfSubgraph(subgraph);
          for (CallSite subgraphCallSite : callersOfSubgraph) {
            MethodInfo startVertex = subgraphCallSite.getCallee();

            // An entry edge landing on callee itself needs no path inside the subgraph.
            if (startVertex.equals(callee)) {
              continue;
            }

            // A path always exists, because in a strongly connected set every vertex reaches every
            // other.
            List<CallSite> shortestPath =
              DijkstraShortestPath.findPathBetween(subgraph, startVertex, callee);
            // Reversed so sites are added from callee outward, since each site needs chains for
            // its callee already in the map. For A->B->C ending at C, B->C is added before A->B.
            Collections.reverse(shortestPath);

            for (CallSite site : shortestPath) {
              this.addCallSiteToCallChains(callChains, site);
            }
          }
          // Marks the whole cycle discovered so it is never walked again; only its entry edges
          // continue the walk.
          discoveredCallSites.addAll(subgraph.edgeSet());
          queue.addAll(callersOfSubgraph);
        } else {
          this.addCallSiteToCallChains(callChains, callSite);
          Collection<CallSite> callers = callGraph.callersFor(caller);
          queue.addAll(callers);
        }
      }
      merge(result, callChains);
    }

    return result;
  }

  private void merge(
    HashMap<MethodInfo, Collection<CallChain>> a,
    HashMap<MethodInfo, Collection<CallChain>> b) {
    for (Map.Entry<MethodInfo, Collection<CallChain>> entry : b.entrySet()) {
      MethodInfo key = entry.getKey();
      Collection<CallChain> value = entry.getValue();
      // When a key is new, the collection from b is stored itself, not copied.
      if (a.containsKey(key)) {
        a.get(key).addAll(value);
      } else {
        a.put(key, value);
      }
    }
  }
  
  /**
   * For the given {@link CallSite}, prepend all of the {@link CallChain}s in
   * {@code callChains} associated with {@link CallSite#getCallee()} with
   * the {@link CallSite}.  Update the {@code callChains} map with the
   * new {@link CallChain}s for {@link CallSite#getCaller()}, the caller
   * {@link MethodInfo} on the {@link CallSite}; if the caller already has
   * chains, only the shortest one is kept.
   *
   * @param callChains
   *   {@link CallChain}s that need to be updated with this {@link CallSite}.
   * @param site
   *   {@link CallSite} that will be used to update the {@code callChains} map.
   */
  private void addCallSiteToCallChains(
    HashMap<MethodInfo, Collection<CallChain>> callChains, CallSite site) {

    Collection<CallChain> calleeCallChains = callChains.get(site.getCallee());

    // Sites must be added callee-first; the callee always has an entry, at least the target's
    // empty set.
    assert calleeCallChains != null;

    Collection<CallChain> callerCallChains = new HashSet<>();

    if (calleeCallChains.isEmpty()) {
      CallChain callerCallChain = new CallChain();
      callerCallChain.add(site);
      callerCallChains.add(callerCallChain);
    } else {
      for (CallChain calleeCallChain : calleeCallChains) {
        CallChain callerCallChain = new CallChain();
        callerCallChain.add(site);
        callerCallChain.append(calleeCallChain);
        callerCallChains.add(callerCallChain);
      }
    }

    MethodInfo caller = site.getCaller();

    // A caller seen for the first time keeps all new chains. After that only one shortest chain
    // survives, and ties go to whichever comes first in set order.
    if (callChains.get(caller) == null) {
      callChains.put(caller, callerCallChains);
    } else {
      Collection<CallChain> chains = callChains.get(caller);
      chains.addAll(callerCallChains);

      CallChain min = chains.iterator().next();

      for (CallChain chain : chains) {
        if (chain.size() < min.size()) {
          min = chain;
        }
      }

      callChains.put(caller, Sets.<CallChain>newHashSet(min));
    }
  }

  private Set<CallSite> callersOfSubgraph(
    DirectedSubgraph<MethodInfo, CallSite> subgraph) {
    Set<MethodInfo> methods = subgraph.vertexSet();

    HashSet<CallSite> callers = new HashSet<>();

    for (MethodInfo method: methods) {
      callers.addAll(callGraph.callersFor(method));
    }

    // Leaves only edges entering the subgraph from outside it.
    callers.removeAll(subgraph.edgeSet());

    return callers;
  }
}
