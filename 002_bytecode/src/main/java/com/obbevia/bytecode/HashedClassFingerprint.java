package com.obbevia.bytecode;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * We build a fingerprint for each class file by reading the methods and opcodes
 */
public class HashedClassFingerprint implements Serializable{
    
    private final ImmutableSortedMap<Integer, HashedMethodFingerprint> methodsMap;
    private final ImmutableSortedSet<Integer> fieldsSet;
    private final ImmutableSortedSet<Integer> calledMethodsSet;
    private final ImmutableSortedSet<Integer> importsSet;
    private final byte[] hash;
    
    /**
     * Hashing implementation: 
     * @param methodsMap
     * @param fieldsSet
     * @param calledMethodsSet
     * @param importsSet 
     * 
     * The implementation of creating the hash uses the Util.hashBytes function to
     * generate a hash from seperate hashes representing each important part of the
     * class. So at this step, we put the bytes of the keyset of the methodsMap,
     * as well as the bytes of the values of methodsMap (which are already hashed in the 
     * HashedMethodFingerprint class) into the arraylist. After this, we add 
     * the hashes of fieldsSet, calledMethodsSet, and importsSet.
     * We then hash this array list to get the final hash value.
     */
    public HashedClassFingerprint(ImmutableSortedMap<Integer, HashedMethodFingerprint> methodsMap, 
                                   ImmutableSortedSet<Integer> fieldsSet, 
                                   ImmutableSortedSet<Integer> calledMethodsSet, 
                                   ImmutableSortedSet<Integer> importsSet) {
        this.methodsMap = methodsMap;
        this.fieldsSet = fieldsSet;
        this.calledMethodsSet = calledMethodsSet;
        this.importsSet = importsSet;
        List<byte[]> bytes = Lists.newArrayList();
        
        for (Iterator<Integer> keyIterator = methodsMap.keySet().iterator(); keyIterator.hasNext();) {
            Integer i = keyIterator.next();
            bytes.add(Ints.toByteArray(i));
        }
        for (Iterator<HashedMethodFingerprint> valuesIterator = methodsMap.values().iterator(); valuesIterator.hasNext();) {
            HashedMethodFingerprint hashedMethod = valuesIterator.next();
            bytes.add(hashedMethod.getHash());
        }
        bytes.add(Util.hashInts(fieldsSet));
        bytes.add(Util.hashInts(calledMethodsSet));
        bytes.add(Util.hashInts(importsSet));
        hash = Util.hashBytes(bytes);
    }
    
    public HashedClassFingerprint(final ClassFingerprint cfp) {
        
        this(Util.immutableMapStringtoImmutableSortedMapInt(cfp.getMethodsMap()), 
             Util.immutableSetStringtoImmutableSortedSetInt(cfp.getFieldsSet()),
             Util.immutableSetStringtoImmutableSortedSetInt(cfp.getCalledMethodsSet()),
             Util.immutableSetStringtoImmutableSortedSetInt(cfp.getImportsSet()));
    }
    
    public ImmutableMap<Integer, HashedMethodFingerprint> getMethodsMap() {
        return methodsMap;
    }

    public ImmutableSet<Integer> getFieldsSet() {
        return fieldsSet;
    }

    public ImmutableSet<Integer> getCalledMethodsSet() {
        return calledMethodsSet;
    }
    
    public ImmutableSet<Integer> getImportsSet() {
        return importsSet;
    }
    
    public byte[] getHash(){
        return hash;
    }
    
}
