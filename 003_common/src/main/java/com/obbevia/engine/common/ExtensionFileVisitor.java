/*
 * Adds each regular file whose name ends with the given extension to the files collection
 * inherited from StoredFileVisitor. Every callback returns CONTINUE, so the walk enters every
 * directory and never stops early, and entries it cannot read are passed over.
 */
package com.obbevia.engine.common;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Collects the regular files with one file-name extension under the walked tree; unreadable files
 * are skipped.
 */
abstract class ExtensionFileVisitor extends StoredFileVisitor {

    private final String extension;

    ExtensionFileVisitor(String extension) {
        this.extension = extension;
    }

    @Override
    public String getFileTypeLookedFor() {
        return extension;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // The match is a case-sensitive suffix test on the bare file name, so ".py" takes "a.py"
        // but not "a.PY" or "a.pyc"; directories and other non-regular entries are never added.
        if (attrs.isRegularFile() && file.getFileName().toString().endsWith(extension)) {
            files.add(file);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        // Continuing here rather than rethrowing is what keeps one unreadable entry from aborting
        // the whole walk.
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        return FileVisitResult.CONTINUE;
    }
}
