/*
 * Adapts a BitSet to Iterable so that a for-each loop visits its set bit indexes in ascending
 * order. Each iterator walks with nextSetBit from its own cursor.
 */
package com.obbevia.methods;

import java.util.BitSet;
import java.util.Iterator;

class BitSetIterator implements Iterable<Integer> {
  
  private final BitSet bitSet;
  
  BitSetIterator(BitSet bitSet) {
    this.bitSet = bitSet;
  }
  
  @Override
  public Iterator<Integer> iterator() {
    return new Iterator<Integer>() {
      // Starts at the lowest set bit. The value is -1 when the set is empty, which makes hasNext
      // false at once.
      private int currentBit = bitSet.nextSetBit(0);
      private boolean isMaxInt = false;

      @Override
      public boolean hasNext() {
        boolean hasNextSetBit = currentBit >= 0;
        return !isMaxInt && hasNextSetBit;
      }

      @Override
      public Integer next() {
        int val = currentBit;
        // Stops after index Integer.MAX_VALUE, because currentBit+1 would overflow to a negative
        // start index.
        if (val == Integer.MAX_VALUE) {
          isMaxInt = true;
        } else {
          currentBit = bitSet.nextSetBit(currentBit+1);
        }
        return val;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
