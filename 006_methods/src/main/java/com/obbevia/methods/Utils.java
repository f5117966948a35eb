/*
 * Static helpers used by the scanners: they reshape method descriptors and dotted class names into
 * the forms being matched, subtract one bit set from another, map access flags to method
 * attributes, and supply a cleaner that does nothing.
 */
package com.obbevia.methods;

import org.objectweb.asm.Opcodes;

import java.util.BitSet;
import java.util.EnumSet;
import java.util.regex.Pattern;

public class Utils {

    // Discards the return type in the given method descriptor
    static String stripReturnType(String methodDescriptor) {
        // Keeps everything up to the first closing parenthesis, so "(ILjava/lang/String;)V"
        // becomes "(ILjava/lang/String;)".
        return methodDescriptor.split("\\)")[0] + ")";
    }

    // Computes a \ b
    static BitSet setDifference(BitSet a, BitSet b) {
        BitSet ret = new BitSet(Math.max(a.length(), b.length()));
        ret.or(a);
        ret.andNot(b);
        return ret;
    }

    static String classNameToInternalName(String className) {
        return className.replaceAll(Pattern.quote("."), "/");
    }

    static EnumSet<MethodInfo.Attribute> attributesFromAccess(int access) {
        EnumSet<MethodInfo.Attribute> attributes = EnumSet.noneOf(MethodInfo.Attribute.class);
        // Synthetic is checked first, so an access value with both flags yields only SYNTHETIC;
        // neither flag gives an empty set.
        if ((access & Opcodes.ACC_SYNTHETIC) == Opcodes.ACC_SYNTHETIC) {
            attributes.add(MethodInfo.Attribute.SYNTHETIC);
        } else if ((access & Opcodes.ACC_ABSTRACT) == Opcodes.ACC_ABSTRACT) {
            attributes.add(MethodInfo.Attribute.ABSTRACT);
        }
        return attributes;
    }

    public static final Cleaner DO_NOTHING_CLEANER = new Cleaner() {

        @Override
        public void clean() {
        }
    };

    private Utils() {
    }

}
