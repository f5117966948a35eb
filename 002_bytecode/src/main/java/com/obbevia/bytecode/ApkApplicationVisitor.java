package com.obbevia.bytecode;

import java.util.Map;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

public class ApkApplicationVisitor extends ApplicationVisitor {

    /**
     * This map is shared with every class visitor, and each visited class writes its fingerprint
     * into it.
     */
    private final Map<String, ClassFingerprint> classMap;

    public ApkApplicationVisitor(int api, Map<String, ClassFingerprint> classMap) {
        super(api);
        this.classMap = classMap;
    }

    /**
     * Visits a dex class definition.
     *
     * @param access the access flags of the class
     * @param name the name of the class
     * @param signature the signature of the class
     * @param superName the super class
     * @param interfaces the implemented interfaces
     * @return a ClassVisitor for the visit of the class content.
     */
    @Override
    public ClassVisitor visitClass(int access, String name,
            String[] signature, String superName, String[] interfaces) {
        //className:superClassName
        final String className = name.substring(1, name.indexOf(';')) + ":" + superName.substring(1, superName.indexOf(';'));
        // The class key is "ClassName:SuperName", with the leading 'L' and everything from the
        // first ';' dropped. For example, "Lcom/a/B;" with super "Ljava/lang/Object;" gives
        // "com/a/B:java/lang/Object".
        return new ApkClassVisitor(className, classMap, api);
    }

}
