package com.obbevia.engine.methods;

import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.methods.MethodInfo;

/**
 * Conversions between the platform's {@link MethodModel} and the scanner's {@link MethodInfo}.
 */
public final class MethodUtils {

    /**
     * Java: the class in internal form and the descriptor without its return type. Python (no
     * descriptor): the module "pkg.mod" becomes the class "pkg/mod", with an empty descriptor.
     */
    public static MethodInfo getMethodInfo(MethodModel method) {
        String descriptor = method.getDescriptor();
        String desc = descriptor == null ? "" : descriptor.substring(0, descriptor.indexOf(')') + 1);
        return new MethodInfo(method.getClassName().replace('.', '/'), method.getMethodName(), desc);
    }

    private MethodUtils() {
    }
}
