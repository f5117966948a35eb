/*
 * Holds the result of comparing two class fingerprints: lists of added and removed method and
 * field entries, plus a map from each method present on both sides but differing to its
 * MethodDiffInfo. Instances are built by ClassFingerprint.diffClass and are only read afterwards,
 * through the getters and toString.
 */
package com.obbevia.bytecode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * This is the class that stores the differences between two classes, whose fingerprints have been stored in ClassFingerprints
 *
 */
public class ClassDiffInfo {
    private final ImmutableList<String> methodsAdded;
    private final ImmutableList<String> methodsRemoved;
    private final ImmutableList<String> fieldsAdded;
    private final ImmutableList<String> fieldsRemoved;
    private final ImmutableMap<String, MethodDiffInfo> methodsChanged;

    /**
     * Stores the given immutable collections as they are; the argument order (methods added,
     * methods removed, fields added, fields removed, then changed methods) must match the order
     * diffClass passes them in.
     */
    public ClassDiffInfo(ImmutableList<String> methodsAdded, ImmutableList<String> methodsRemoved, ImmutableList<String> fieldsAdded, ImmutableList<String> fieldsRemoved, ImmutableMap<String, MethodDiffInfo> methodsChanged) {
        this.methodsAdded = methodsAdded;
        this.methodsRemoved = methodsRemoved;
        this.methodsChanged = methodsChanged;

        this.fieldsAdded = fieldsAdded;
        this.fieldsRemoved = fieldsRemoved;
    }

    public ImmutableList<String> getMethodsAdded() {
        return this.methodsAdded;
    }

    public ImmutableList<String> getMethodsRemoved() {
        return this.methodsRemoved;
    }

    public ImmutableList<String> getFieldsAdded() {
        return this.fieldsAdded;
    }

    public ImmutableList<String> getFieldsRemoved() {
        return this.fieldsRemoved;
    }

    public ImmutableMap<String, MethodDiffInfo> getChangedMethods() {
        return this.methodsChanged;
    }

    @Override
    public String toString() {
        // Multi-line summary in which the lists and the changed-method map print through their own
        // toString.
        return "ClassDiffInfo{MethodsAdded=" + this.methodsAdded + ",\n MethodsRemoved=" + this.methodsRemoved + ",\n FieldsAdded=" + this.fieldsAdded + ",\n FieldsRemoved=" + this.fieldsRemoved + "\n MethodsChanged=" + this.methodsChanged + "}\n";
    }
}
