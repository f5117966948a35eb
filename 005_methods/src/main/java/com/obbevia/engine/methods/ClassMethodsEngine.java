/*
 * Supplies the Java-specific pieces for the base engine: a visitor that gathers class files, a
 * scanner built over those gathered files, and a conversion from each scanner method back to a
 * platform model.
 */
package com.obbevia.engine.methods;

import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.ClassFileVisitor;
import com.obbevia.engine.common.StoredFileVisitor;
import com.obbevia.methods.JavaMethodScannerFactory;
import com.obbevia.methods.MethodInfo;
import com.obbevia.methods.MethodScanner;
import com.obbevia.methods.PermissiveEntryPointResolver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Scans the compiled Java classes (".class" files) under a root; every method that nothing calls
 * may start a chain.
 */
public class ClassMethodsEngine extends BaseMethodsEngine {

    @Override
    protected StoredFileVisitor newFileVisitor() {
        return new ClassFileVisitor();
    }

    @Override
    protected MethodScanner newScanner(Path root, Collection<Path> files, Collection<MethodInfo> methods)
            throws IOException {
        // The root is not passed on here; the scanner works only from the gathered files and the
        // methods asked for.
        return new JavaMethodScannerFactory().forFiles(files, methods, new PermissiveEntryPointResolver());
    }

    @Override
    protected MethodModel toMethodModel(MethodInfo method) {
        // The descriptor is copied as the scanner holds it, without a return type, so lib/Lib.vuln
        // comes back with "()".
        return new MethodModel(method.getClassName(), method.getMethodName(), method.getDesc());
    }
}
