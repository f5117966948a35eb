package com.obbevia.engine.common;

/**
 * Collects the compiled Java class files (".class") under the walked tree; unreadable files are skipped.
 */
public class ClassFileVisitor extends ExtensionFileVisitor {

    public ClassFileVisitor() {
        super(".class");
    }
}
