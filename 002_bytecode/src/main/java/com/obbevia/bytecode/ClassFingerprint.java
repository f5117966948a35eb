/*
 * Captures one class as immutable collections: method fingerprints by method key, field entries,
 * names of called methods, referenced types, and algorithm strings found before getInstance calls.
 * It is built either directly from a class visitor's collected data, as ApkClassVisitor.visitEnd
 * does, or by converting a HashedClassFingerprint through Util. diffClass compares two instances
 * by their fields and method keys and hands the per-method comparison to Util.changedMethods.
 */
package com.obbevia.bytecode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

/**
 * This is the class that stores each class' metadata, its methods and their bytecode,
 * it's fields, it's imports and methods called by each of the class' methods
 * These then get stored inside of a CompFingerprint
 */
public class ClassFingerprint implements Serializable {

    private final ImmutableMap<String, MethodFingerprint> methodsMap;
    private final ImmutableSet<String> fieldsSet;
    private final ImmutableSet<String> calledMethodsSet;
    private final ImmutableSet<String> importsSet;
    private final ImmutableSet<String> algorithmsSet;

    public ClassFingerprint(ImmutableMap<String, MethodFingerprint> methodsMap, ImmutableSet<String> fieldsSet, ImmutableSet<String> calledMethodsSet, ImmutableSet<String> importsSet, ImmutableSet<String> algorithmsSet) {
        this.methodsMap = methodsMap;
        this.fieldsSet = fieldsSet;
        this.calledMethodsSet = calledMethodsSet;
        this.importsSet = importsSet;
        this.algorithmsSet = algorithmsSet;
    }

    /**
     * Rebuilds from the hashed form, which supplies no algorithm strings here, so algorithmsSet is
     * always empty for fingerprints made this way.
     */
    public ClassFingerprint(HashedClassFingerprint hashed) {
        this.methodsMap = Util.immutableMapInttoString(hashed.getMethodsMap());
        this.fieldsSet = Util.immutableSetInttoString(hashed.getFieldsSet());
        this.calledMethodsSet = Util.immutableSetInttoString(hashed.getCalledMethodsSet());
        this.importsSet = Util.immutableSetInttoString(hashed.getImportsSet());
        this.algorithmsSet = new ImmutableSet.Builder<String>().build();
    }

    public ImmutableSet<String> getCalledMethodsSet() {
        return this.calledMethodsSet;
    }

    public ImmutableSet<String> getImportsSet() {
        return this.importsSet;
    }

    public ImmutableMap<String, MethodFingerprint> getMethodsMap() {
        return this.methodsMap;
    }

    public ImmutableSet<String> getFieldsSet() {
        return this.fieldsSet;
    }

    public ImmutableSet<String> getAlgorithmsSet() {
        return this.algorithmsSet;
    }

    /**
     * Calls Util.addedItems twice with the operands swapped, so the two lists in each pair report
     * differences in opposite directions. Only fields and methods are compared; called methods,
     * imports and algorithm strings play no part in the result.
     */
    public ClassDiffInfo diffClass(ClassFingerprint that) {
        final ImmutableList<String> fieldsAdded = Util.addedItems(this.fieldsSet, that.fieldsSet);
        final ImmutableList<String> fieldsRemoved = Util.addedItems(that.fieldsSet, this.fieldsSet);

        final ImmutableList<String> methodsAdded = Util.addedItems(this.methodsMap.keySet(), that.methodsMap.keySet());
        final ImmutableList<String> methodsRemoved = Util.addedItems(that.methodsMap.keySet(), this.methodsMap.keySet());

        final ImmutableMap<String, MethodDiffInfo> methodsChanged = Util.changedMethods(this.methodsMap, that.methodsMap);

        return new ClassDiffInfo(methodsAdded, methodsRemoved, fieldsAdded, fieldsRemoved, methodsChanged);
    }
    
}
