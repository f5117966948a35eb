package com.obbevia.methods;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One call from a caller to a callee at a source line (0 when the line is unknown). It is the edge
 * class of the {@link CallGraph}; equal call sites are one edge.
 */
public class CallSite {

  private final MethodInfo caller;
  private final MethodInfo callee;
  private final int lineNumber;

  public CallSite(MethodInfo caller, MethodInfo callee, int lineNumber) {
    this.caller = caller;
    this.callee = callee;
    this.lineNumber = lineNumber;
  }

  public MethodInfo getCaller() {
    return caller;
  }

  public MethodInfo getCallee() {
    return callee;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CallSite that = (CallSite) o;
    return lineNumber == that.lineNumber
        && Objects.equals(caller, that.caller)
        && Objects.equals(callee, that.callee);
  }

  @Override
  public int hashCode() {
    return Objects.hash(caller, callee, lineNumber);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("caller", caller)
        .add("callee", callee)
        .add("lineNumber", lineNumber)
        .toString();
  }
}
