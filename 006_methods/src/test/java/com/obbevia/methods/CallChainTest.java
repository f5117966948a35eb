/*
 * Checks that CallChain equality compares the calls themselves and does not rest on the hash code
 * alone.
 */
package com.obbevia.methods;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CallChainTest {

  @Test
  public void chainsWithEqualHashesButOtherCallsAreBothKept() {
    MethodInfo a = new MethodInfo("app/A", "a", "()");
    MethodInfo b = new MethodInfo("app/B", "b", "()");
    MethodInfo c = new MethodInfo("lib/C", "c", "()");
    // Lines 1 and 0 against 0 and 31 give the two lists the same hash code.
    CallChain first = new CallChain(Arrays.asList(new CallSite(a, b, 1), new CallSite(b, c, 0)));
    CallChain second = new CallChain(Arrays.asList(new CallSite(a, b, 0), new CallSite(b, c, 31)));

    // A HashSet falls back to equals for elements whose hashes collide, so a size of 2 shows the
    // two chains are not equal.
    Set<CallChain> chains = new HashSet<>(Arrays.asList(first, second));

    assertEquals(first.hashCode(), second.hashCode());
    assertEquals(2, chains.size());
  }
}
