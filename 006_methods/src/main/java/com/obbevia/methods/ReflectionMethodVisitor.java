package com.obbevia.methods;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * MethodVisitor that adds any statically determinable class and method names
 * used via reflection to their respective Guava Builders. Statically
 * determinable in this case being a class literal, or a class name or method
 * name loaded as a string constant right before a call to Class.forName or
 * getMethod.
 * <p>
 * Class names passed to Class.forName are mapped to internal class names,
 * for example "foo.bar.baz" to "foo/bar/baz".
 *
 */
class ReflectionMethodVisitor extends MethodVisitor {

    /**
     * Collects the object types named by class literals, and the type named by each string passed
     * straight to Class.forName.
     */
    private final ImmutableSet.Builder<Type> reflectedClasses;

    private final ImmutableSet.Builder<String> reflectedMethodNames;

    /**
     * Holds the string constant loaded most recently. A later string replaces an earlier one, so
     * only the last string before a call counts.
     */
    private String currentLoadedString;

    /**
     * Create a new MethodVisitor that will collect reflected classes and
     * method names. This visitor is expected to operate within the scope
     * of a single method call, but the guava builders can be aggregated by a
     * ClassVisitor or the top level object.
     *
     * @param api                    the asm API level, such as Opcodes.ASM5
     * @param reflectedClasses       Guava Builder that will collect the types
     *                               reflected in this method
     * @param reflectedMethodNames   Guava Builder that will collect the methods
     *                               reflected in this method
     */
    ReflectionMethodVisitor(
            int api,
            ImmutableSet.Builder<Type> reflectedClasses,
            ImmutableSet.Builder<String> reflectedMethodNames) {
        super(api);
        this.reflectedClasses = reflectedClasses;
        this.reflectedMethodNames = reflectedMethodNames;
    }

    @Override
    public void visitMethodInsn(int opcode, final String owner, final String name, final String desc, boolean itf) {
        // The descriptor is compared without its return type.
        MethodInvocation invocation = new MethodInvocation(opcode, new MethodInfo(owner, name, Utils.stripReturnType(desc)));
        // Any method call clears a pending string, so the string only counts for the first call
        // made after it is loaded.
        if (!Strings.isNullOrEmpty(currentLoadedString)) {
            if (Constants.GET_METHOD_INVOCATION.equals(invocation)) {
                // For example, "run" loaded right before getMethod adds "run".
                reflectedMethodNames.add(currentLoadedString);
            } else if (Constants.FOR_NAME_METHOD_INVOCATION.equals(invocation)) {
                // For example, "foo.bar.Baz" becomes the object type foo/bar/Baz.
                reflectedClasses.add(Type.getObjectType(Utils.classNameToInternalName(currentLoadedString)));
            }
            // We need to reset this after an invokation.
            currentLoadedString = null;
        }
    }

    @Override
    public void visitLdcInsn(Object arg) {
        // LDC is used to load a constant value, like a string or class
        if (arg instanceof Type) {
            Type type = (Type) arg;
            // Array types and method types loaded by LDC are not recorded.
            if (type.getSort() == Type.OBJECT) {
                reflectedClasses.add(type);
            }
        } else if (arg instanceof String) {
            currentLoadedString = (String) arg;
        }
    }
}
