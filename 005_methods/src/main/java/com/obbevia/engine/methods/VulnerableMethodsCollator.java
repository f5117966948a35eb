package com.obbevia.engine.methods;

import com.obbevia.api.data.methods.ComponentMethodMapper;

import java.nio.file.Path;

/**
 * Scans a source tree for calls to the vulnerable methods of the matched components.
 */
public interface VulnerableMethodsCollator {

    /**
     * @return the call chains found, by component and version
     */
    ComponentMethodMapper scanPath(Path rootPath);

}
