/*
 * Keeps a method's opcodes as an immutable list. diffMethod compares two such lists by calling
 * Util.addedItems once in each direction, which gives the added and removed instructions for
 * MethodDiffInfo.
 */
package com.obbevia.bytecode;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;

/**
 * We build a fingerprint for each method by reading its opcodes
 */
public class MethodFingerprint implements Serializable {
    
    private final ImmutableList<Integer> opCodes;
    
    public MethodFingerprint(final ImmutableList<Integer> opCodes) {
        this.opCodes = opCodes;
    }
    
    /**
     * The second call swaps the arguments of the first, so insnRemoved is the mirror image of
     * insnAdded.
     */
    public MethodDiffInfo diffMethod(final MethodFingerprint that) {
        
        final ImmutableList<Integer> insnAdded 
                = Util.addedItems(opCodes, that.opCodes);
        
        final ImmutableList<Integer> insnRemoved 
                = Util.addedItems(that.opCodes, opCodes);
        
        return new MethodDiffInfo(insnAdded, insnRemoved);
    }
    
    public ImmutableList<Integer> getOpCodes() {
        return opCodes;
    }
    
}
