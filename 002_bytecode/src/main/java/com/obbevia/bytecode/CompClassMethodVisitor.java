/*
 * Records, for one method of a class read by ASM, the opcode of each visited instruction, the
 * names of the methods it invokes, and string constants that look like algorithm names passed to
 * security or crypto getInstance factories. The method's opcode list is created in visitCode and
 * every instruction callback appends to it, so visitCode must run before any instruction is
 * visited. The map and sets are supplied by CompClassVisitor and shared by all methods of the
 * class.
 */
package com.obbevia.bytecode;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * This is the method visitor that extracts each method's bytecode and which other
 * methods it itself calls and returns this information to the ClassVisitor to be
 * stored inside the ClassFingerprint
 *
 */
public class CompClassMethodVisitor extends MethodVisitor {

    /**
     * Most recent string constant seen since the last method call; empty means no string is
     * pending.
     */
    private String lastStr;
    private final String methodName;
    private final Map<String, List<Integer>> methodMap;
    private final Set<String> calledMethods;
    private final Set<String> algorithms;

    public CompClassMethodVisitor(String methodName, Map<String, List<Integer>> methodMap, Set<String> calledMethods, Set<String> algorithmsSet, int api) {
        super(api);
        this.algorithms = algorithmsSet;
        this.methodName = methodName;
        this.methodMap = methodMap;
        this.calledMethods = calledMethods;
        this.lastStr = "";
    }


    @Override
    public void visitCode() {
        this.methodMap.put(this.methodName, new LinkedList<Integer>());
    }


    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {

        // Example: ldc "AES" followed by javax/crypto/Cipher.getInstance(Ljava/lang/String;) adds
        // "AES" to the algorithms. Any method call clears the pending string, whether or not it
        // matched.
        if (!this.lastStr.isEmpty()) {
            final String ownerType = owner.startsWith("java/security/") || owner.startsWith("javax/security/") || owner.startsWith("javax/crypto/") ? owner : "";
            if (name.startsWith("getInstance") && Type.getArgumentTypes(desc).length > 0 && !ownerType.isEmpty()) {
                this.algorithms.add(this.lastStr);
            }
            this.lastStr = "";
        }

        // Only the bare method name is kept, so same-named methods with different owners or
        // descriptors collapse into one entry.
        this.calledMethods.add(name);

        this.methodMap.get(this.methodName).add(opcode);
    }

    @Override
    public void visitLdcInsn(Object value)
    {
        // remembers the last string seen, ignores other constants (ints, types etc.)

        if(value instanceof String)
        {
            this.lastStr = (String)value;
        }
    }

    @Override
    public void visitInsn(int opcode) {
        this.methodMap.get(this.methodName).add(opcode);
    }


    @Override
    public void visitIntInsn(int opcode, int operand) {
        this.methodMap.get(this.methodName).add(opcode);
    }


    @Override
    public void visitVarInsn(int opcode, int var) {
        this.methodMap.get(this.methodName).add(opcode);
    }


    @Override
    public void visitJumpInsn(int opcode, Label label) {
        this.methodMap.get(this.methodName).add(opcode);
    }


    @Override
    public void visitTypeInsn(int opcode, String desc) {
        this.methodMap.get(this.methodName).add(opcode);
    }


    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        this.methodMap.get(this.methodName).add(opcode);
    }
}
