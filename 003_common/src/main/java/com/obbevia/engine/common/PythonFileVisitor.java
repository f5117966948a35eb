package com.obbevia.engine.common;

/**
 * Collects the Python source files (".py") under the walked tree; unreadable files are skipped.
 */
public class PythonFileVisitor extends ExtensionFileVisitor {

    public PythonFileVisitor() {
        super(".py");
    }
}
