/*
 * Holds the result of comparing two methods' opcode lists: the instructions added and the
 * instructions removed. It is filled by MethodFingerprint.diffMethod and read by the instruction
 * ratios in CompFingerprint.
 */
package com.obbevia.bytecode;

import com.google.common.collect.ImmutableList;

public class MethodDiffInfo {
    
    private final ImmutableList<Integer> insnAdded;
    private final ImmutableList<Integer> insnRemoved;
    
    public MethodDiffInfo(final ImmutableList<Integer> insnAdded, 
            final ImmutableList<Integer> insnRemoved) {
        
        this.insnAdded = insnAdded;
        this.insnRemoved = insnRemoved;
    }

    public ImmutableList<Integer> getInsnAdded() {
        return insnAdded;
    }

    public ImmutableList<Integer> getInsnRemoved() {
        return insnRemoved;
    }

    @Override
    public String toString() {
        return "MethodDiffInfo{" + "insnAdded=" + insnAdded 
                + ", insnRemoved=" + insnRemoved + '}';
    }
    
}
