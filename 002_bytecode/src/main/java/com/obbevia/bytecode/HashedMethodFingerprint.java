/*
 * Holds a method's opcodes in sorted order along with a hash of that sorted list. Because of the
 * sort, two methods that use the same opcodes in any order get equal lists and equal hashes.
 */
package com.obbevia.bytecode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.io.Serializable;

public class HashedMethodFingerprint implements Serializable{
    
    private final ImmutableList<Integer> opCodes;
    private final byte[] hash;
    
    public HashedMethodFingerprint(final ImmutableList<Integer> opCodes) {
        this.opCodes = opCodes;
        hash = Util.hashInts(opCodes);
    }
    
    public HashedMethodFingerprint(final MethodFingerprint mfp) {

        this(ImmutableList.copyOf(
                             Ordering.natural().sortedCopy(mfp.getOpCodes())));
    }

    public ImmutableList<Integer> getOpCodes() {
        return opCodes;
    }
    
    public byte[] getHash(){
        return hash;
    }
    
}
