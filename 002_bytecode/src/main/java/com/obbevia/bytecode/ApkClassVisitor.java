package com.obbevia.bytecode;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.FieldVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * This is the class visitor that extracts each class's bytecode, imports, and methods
 * and stores these in a ClassFingerprint to be stored in a ApkFingerPrint
 *
 */
class ApkClassVisitor extends ClassVisitor {

    private final String className;
    private final Map<String, ClassFingerprint> classMap;
    private final Set<String> imports = new HashSet<String>();
    private final Set<String> calledMethods = new HashSet<String>();
    private final Set<String> fieldsSet = new HashSet<String>();
    private final Set<String> algorithmsSet = new HashSet<String>();
    private final Map<String, List<Integer>> methodsMap = new HashMap<String, List<Integer>>();


    public ApkClassVisitor(String className, Map<String, ClassFingerprint> classMap, int api) {
        super(api);
        this.className = className;
        this.classMap = classMap;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String[] signature, Object value) {
        this.fieldsSet.add(name + ":" + desc);
        //description starts with L when it is an object type, need to add it to imports
        String type = "";
        if(desc.startsWith("L")) {
            // An object descriptor "Lcom/a/B;" becomes "com/a/B". Array descriptors start with '['
            // and primitives with a single letter, so neither is recorded as an import.
            type = desc.substring(1, desc.length()-1);
        } 
        if(!("".equals(type))) {
            this.imports.add(Type.getObjectType(type).getInternalName());
        }
        // Returning null means the field's annotations and attributes are not visited.
        return null;
    }   


    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
        // Every method visitor writes into this class's shared sets. Called methods and algorithms
        // are therefore pooled per class, not kept per method.
        return new ApkClassMethodVisitor(name + ":" + desc, this.methodsMap, this.calledMethods, this.algorithmsSet, this.api);
    }


    @Override
    public void visitEnd() {
        //we have now extracted all of the method's bytecode and called methods
        //and all of the fields

        ClassFingerprint classSig = new ClassFingerprint(Util.immutableMapConstruct(this.methodsMap), ImmutableSet.copyOf(this.fieldsSet), ImmutableSet.copyOf(this.calledMethods), ImmutableSet.copyOf(this.imports), ImmutableSet.copyOf(this.algorithmsSet));

        // A later class with the same key replaces the earlier fingerprint in the shared map.
        this.classMap.put(this.className, classSig);
    }
}
