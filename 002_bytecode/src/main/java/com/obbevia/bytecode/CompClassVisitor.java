/*
 * Collects a compiled class's fields and methods into caller-supplied collections while ASM reads
 * the class. It hands each method to a CompClassMethodVisitor that shares the same method map,
 * called-method set and algorithm set. The getters return those same live objects, not copies.
 */
package com.obbevia.bytecode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * This is the class visitor that collects each class's name, fields, methods,
 * their bytecode and called methods into the sets and maps it was given
 *
 */
public class CompClassVisitor extends ClassVisitor {

    private String className;
    private final Set<String> fieldsSet;
    private final Set<String> methodsSet;
    private final Map<String, List<Integer>> methodsMap;
    private final Set<String> calledMethodsSet;
    private final Set<String> algorithmsSet;

    public CompClassVisitor(String className, Set<String> fieldsSet, Set<String> methodsSet, Map<String, List<Integer>> methodsMap,
            Set<String> calledMethodsSet, Set<String> algorithmsSet, int api) {
        super(api);
        this.className = className;
        this.fieldsSet = fieldsSet;
        this.methodsSet = methodsSet;
        this.methodsMap = methodsMap;
        this.calledMethodsSet = calledMethodsSet;
        this.algorithmsSet = algorithmsSet;
    }

    public String getClassName() {
        return this.className;
    }

    public Set<String> getFieldsSet() {
        return this.fieldsSet;
    }

    public Set<String> getMethodsSet() {
        return this.methodsSet;
    }

    public Map<String, List<Integer>> getMethodsMap() {
        return this.methodsMap;
    }

    public Set<String> getCalledMethodsSet() {
        return this.calledMethodsSet;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Replaces the name given to the constructor with "name:superName"; for a class with no
        // superclass, string concatenation yields a name ending in ":null".
        this.className = name + ":" + superName;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        this.fieldsSet.add(name + ":" + desc);   
        // Returning null tells ASM to skip the field's annotations and attributes.
        return null;
     }   


    @Override
    public MethodVisitor visitMethod(int access, String name,
                                     String desc, String signature,
                                     String[] exceptions) {
        // Every method is listed here, but abstract and native methods have no code, so ASM never
        // calls visitCode for them and they get no entry in methodsMap.
        this.methodsSet.add(name + ":" + desc);
        return new CompClassMethodVisitor(name + ":" + desc, this.methodsMap, this.calledMethodsSet, this.algorithmsSet, this.api);
    }
}
