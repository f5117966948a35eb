package com.obbevia.bytecode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * This class contains information about which classes have been added to and which removed from
 * a ComponentFingerprint as well as what has changed in each of the classes if they have been
 * altered and were found in both APKs. The information that gets stored is the changes to the 
 * different fields and methods in the original Class Fingerprint
 *
 */

public class CompDiffInfo {

    private final ImmutableList<String> classesAdded;
    private final ImmutableList<String> classesRemoved;
    /**
     * The keys are class keys, and only classes present in both fingerprints that differ are
     * listed.
     */
    private final ImmutableMap<String, ClassDiffInfo> classesModified;

    /**
     * The references are stored as given. Callers must pass non-null lists and a non-null map, or
     * isEmpty will fail.
     */
    public CompDiffInfo(ImmutableList<String> classesAdded, ImmutableList<String> classesRemoved, ImmutableMap<String, ClassDiffInfo> classesModified)
    {
        this.classesAdded = classesAdded;
        this.classesRemoved = classesRemoved;
        this.classesModified = classesModified;
    }

    public ImmutableList<String> getClassesAdded() {
        return this.classesAdded;
    }

    public ImmutableList<String> getClassesRemoved() {
        return this.classesRemoved;
    }

    public ImmutableMap<String, ClassDiffInfo> getClassesModified() {
        return this.classesModified;
    }

    /**
     * This is true only when nothing was added, removed or modified.
     */
    public boolean isEmpty() {
        return this.classesAdded.isEmpty() && this.classesRemoved.isEmpty() && this.classesModified.isEmpty();
    }

    @Override
    public String toString() {
        return "CompDiffInfo{ClassesAdded=" + this.classesAdded + ",\n ClassesRemoved=" + this.classesRemoved + ",\n ClassesModified=" + this.classesModified + "}\n";
    }

}
