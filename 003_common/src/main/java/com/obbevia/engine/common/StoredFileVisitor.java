package com.obbevia.engine.common;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.util.Set;

/**
 * File visitor that collects the visited files it is looking for.
 */
public abstract class StoredFileVisitor implements FileVisitor<Path> {

    /**
     * Subclasses add the paths they match here while visiting.
     */
    protected final Set<Path> files = Sets.newHashSet();

    public abstract String getFileTypeLookedFor();
    
    /**
     * Returns a snapshot, so files visited afterwards do not appear in it.
     */
    public ImmutableSet<Path> getFiles() {
        return ImmutableSet.copyOf(files);
    }
}
