/*
 * Keeps an ordered list of call sites and takes equality and the hash code from that list. The
 * hash is cached, and the add and append methods clear the cache before they change the list.
 */
package com.obbevia.methods;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered collection of {@link CallSite}s.
 */
public class CallChain implements Iterable<CallSite> {
  
  private final List<CallSite> calls;
  private volatile boolean hashCodeComputed;
  private volatile int cachedHashCode;
  
  CallChain() {
    this.calls = new ArrayList<>();
  }
  
  /**
   * Stores the given list itself, so the chain and the code that built it share one list.
   */
  CallChain(List<CallSite> calls) {
    this.calls = calls;
  }
  
  @Override
  public Iterator<CallSite> iterator() {
    return calls.iterator();
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("calls", calls)
        .toString();
  }
  
  @Override
  public int hashCode() {
    if (!hashCodeComputed) {
      cachedHashCode = calls.hashCode();
      hashCodeComputed = true;
    }
    return cachedHashCode;
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    
    if (!(o instanceof CallChain)) {
      return false;
    }
    
    return calls.equals(((CallChain) o).calls);
  }
  
  /**
   * Add to the end of the call chain.
   */
  void add(CallSite call) {
    hashCodeComputed = false;
    calls.add(call);
  }
  
  /**
   * Add to the specified index of the call chain.
   */
  void add(int index, CallSite call) {
    hashCodeComputed = false;
    calls.add(index, call);
  }
  
  void append(CallChain other) {
    hashCodeComputed = false;
    // Each appended site goes through add, so the other chain's sites follow this chain's sites in
    // their original order.
    for (CallSite callSite : other) {
      this.add(callSite);
    }
  }
  
  int size() {
    return calls.size();
  }
  
  /**
   * Returns the final call site. On an empty chain, get(-1) throws IndexOutOfBoundsException.
   */
  public CallSite last() {
    return calls.get(calls.size() - 1);
  }
  
  public List<CallSite> getCalls() {
    // Returns a read-only view over the live list, so later adds show through it.
    return Collections.unmodifiableList(calls);
  }
}
