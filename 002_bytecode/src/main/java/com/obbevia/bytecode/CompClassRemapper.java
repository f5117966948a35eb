/*
 * Records every non-null type name it is asked to map into the given imports set, and returns each
 * name unchanged.
 */
package com.obbevia.bytecode;

import java.util.Set;

import org.objectweb.asm.commons.Remapper;

public class CompClassRemapper extends Remapper {

    private final Set<String> imports;

    public CompClassRemapper(final Set<String> imports) {
        this.imports = imports;
    }

    @Override
    public String mapType(final String type) {
        if (type != null) {
            this.imports.add(type);
        }
        return type;
    }
}
