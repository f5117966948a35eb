package com.obbevia.bytecode;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ow2.asmdex.MethodVisitor;

/**
 * This is the method visitor that extracts each method's bytecode and which other
 * methods it itself calls and returns this information to the ClassVisitor to be
 * stored inside the ClassFingerprint
 *
 */

public class ApkClassMethodVisitor extends MethodVisitor {

    private String lastStr;
    private final String methodName;
    private final Map<String, List<Integer>> methodMap;
    private final Set<String> calledMethods;
    private final Set<String> algorithms;

    ApkClassMethodVisitor(String methodName, Map<String, List<Integer>> methodsMap, Set<String> calledMethods, Set<String> algorithms, int api)
    {
        super(api);
        this.methodName = methodName;
        this.methodMap = methodsMap;
        this.calledMethods = calledMethods;
        this.algorithms = algorithms;
        this.lastStr = "";
    }

    @Override
    public void visitCode() {
        // The opcode list for the method is created here. Every instruction callback looks it up
        // by methodName, so an instruction seen before visitCode would fail. A second method with
        // the same key replaces the earlier list.
        this.methodMap.put(this.methodName, new LinkedList<Integer>());
    }


    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, int[] arguments) {

        // Any method call uses up the last string constant. A string counts as an algorithm only
        // when no other call comes between it and a "getInstance..." call. Unlike the class-file
        // visitor, the owner and argument count are not checked here.
        if (!this.lastStr.isEmpty()) {
            if (name.startsWith("getInstance")) {
                this.algorithms.add(this.lastStr);
            }
            this.lastStr = "";
        }

        // Only the simple method name is stored, so methods with the same name on different owners
        // count as one entry.
        this.calledMethods.add(name);

        this.methodMap.get(this.methodName).add(opcode);
    }

    /**
     * Visits a string instruction.
     *
     * @param opcode the opcode of the type instruction to be visited. This opcode is either
     *        CONST_STRING or CONST_STRING_JUMBO.
     * @param destinationRegister the register that will contain the object. This register is
     *        represented relatively to the first local register.
     * @param string the string that is used in the string instruction.
     */
    @Override
    public void visitStringInsn(int opcode, int destinationRegister, String string) {
        // String constants are only remembered here. They add no opcode to the method's sequence.
        this.lastStr = string;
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
    public void visitVarInsn(int opcode, int destinationRegister, long value) {
        this.methodMap.get(this.methodName).add(opcode);
    }


    @Override
    public void visitTypeInsn(int opcode, int destinationRegister, int referenceBearingRegister, int sizeRegister, String type) {
        this.methodMap.get(this.methodName).add(opcode);
    }


    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc, int valueRegister, int objectRegister) {
        this.methodMap.get(this.methodName).add(opcode);
    }
}
