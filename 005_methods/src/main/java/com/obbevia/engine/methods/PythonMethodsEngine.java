package com.obbevia.engine.methods;

import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.PythonFileVisitor;
import com.obbevia.engine.common.StoredFileVisitor;
import com.obbevia.methods.MethodInfo;
import com.obbevia.methods.MethodScanner;
import com.obbevia.methods.PermissiveEntryPointResolver;
import com.obbevia.methods.python.PythonMethodScannerFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Scans the Python sources (".py" files) under a root, in place; every function that nothing calls
 * may start a chain. Modules are named by their path under the root ("pkg/mod" here, "pkg.mod" in a
 * {@link MethodModel}).
 */
public class PythonMethodsEngine extends BaseMethodsEngine {

    @Override
    protected StoredFileVisitor newFileVisitor() {
        return new PythonFileVisitor();
    }

    @Override
    protected MethodScanner newScanner(Path root, Collection<Path> files, Collection<MethodInfo> methods)
            throws IOException {
        return new PythonMethodScannerFactory()
                .withPublicMethodStubs(publicMethodStubs)
                .forDirectory(root, methods, new PermissiveEntryPointResolver());
    }

    @Override
    protected MethodModel toMethodModel(MethodInfo method) {
        return new MethodModel(method.getClassName().replace('/', '.'), method.getMethodName(), null);
    }
}
