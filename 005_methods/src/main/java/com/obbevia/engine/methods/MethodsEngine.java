package com.obbevia.engine.methods;

import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.methods.MethodInfo;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

/**
 * Finds the call chains from the code under a root to given library methods.
 */
public interface MethodsEngine {

    /**
     * Public methods of libraries whose code is not under the root, so calls to them resolve.
     * Returns this engine.
     */
    MethodsEngine withPublicMethodStubs(Collection<MethodInfo> publicMethodStubs);

    /**
     * @return one entry per method reached, carrying the asked-for method and its call chains;
     *         methods reached by no chain are left out
     */
    Collection<MethodCallData> scanMethods(Path root, Set<MethodCallData> methods, LogStream logStream);

}
