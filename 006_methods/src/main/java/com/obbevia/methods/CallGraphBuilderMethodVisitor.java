/*
 * Walks the bytecode of one method, the caller, and adds CallSite edges to the shared CallGraph
 * for each invocation instruction, tagged with the line last reported by visitLineNumber.
 * Invocations equal to the two Constants entries are special-cased. Static, special and cone-less
 * calls get a single edge, while other calls fan out over the instantiated classes in the
 * receiver's cone bitset. Thread and executor submissions also reach run or call, and applies-to
 * entries then swap per-class edges for a direct edge to the matching concrete method.
 */
package com.obbevia.methods;

import com.google.common.base.Strings;
import com.google.common.collect.Multimap;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class CallGraphBuilderMethodVisitor extends MethodVisitor {
  
  /**
   * These descriptors end at ')' to match the descriptors stored in callee MethodInfo objects,
   * which pass through Utils.stripReturnType.
   */
  private static final String SUBMIT_CALLABLE_DESC = "(Ljava/util/concurrent/Callable;)";
  private static final String SUBMIT_RUNNABLE_DESC = "(Ljava/lang/Runnable;Ljava/lang/Object;)";

  private final CallGraph callGraph;
  private final MethodInfo caller;
  /**
   * The bitsets are indexed by class number: classToInteger gives a class's index, and
   * integerToClass maps an index back to the class name.
   */
  private final Map<String, BitSet> cones;
  private final Map<MethodInfo, BitSet> appliesTos;
  private final List<String> integerToClass;
  private final Map<String, ClassInfo> classNameToClassInfo;
  private final Multimap<String, MethodInfo> classToAppliesToMethods;
  private final Collection<MethodInfo> reflectedMethods;
  private final Map<String, Integer> classToInteger;
  /**
   * Bit i set means the class integerToClass.get(i) counts as instantiated. addVirtualEdge skips
   * every other class.
   */
  private final BitSet instantiatedTypes;
  
  /**
   * This is zero until the first line-number entry. Each edge takes whichever line was reported
   * last.
   */
  private int currentLine;
  /**
   * Holds the most recent String pushed by an LDC. Other instructions leave it unchanged.
   */
  private String currentLoadedString;

  CallGraphBuilderMethodVisitor(
    int version, CallGraph callGraph, MethodInfo caller,
    Map<String, BitSet> cones, Map<MethodInfo, BitSet> appliesTos,
    List<String> integerToClass, Map<String, ClassInfo> classNameToClassInfo,
    BitSet instantiatedTypes, Multimap<String, MethodInfo> classToAppliesToMethods,
    Collection<MethodInfo> reflectedMethods, Map<String, Integer> classToInteger) {

    super(version);
    
    this.callGraph = callGraph;
    this.caller = caller;
    this.cones = cones;
    this.appliesTos = appliesTos;
    this.integerToClass = integerToClass;
    this.classNameToClassInfo = classNameToClassInfo;
    this.instantiatedTypes = instantiatedTypes;
    this.classToAppliesToMethods = classToAppliesToMethods;
    this.reflectedMethods = reflectedMethods;
    this.classToInteger = classToInteger;
  }

  @Override
  public void visitMethodInsn(int opcode, String receiver,
                              String name, String desc, boolean itf) {

    super.visitMethodInsn(opcode, receiver, name, desc, itf);

    MethodInvocation invocation = new MethodInvocation(
      opcode,
      new MethodInfo(receiver, name, Utils.stripReturnType(desc))
    );

    // Adds edges from the caller to every method in reflectedMethods and returns, so no ordinary
    // edge is recorded for this invocation.
    if (invocation.equals(Constants.INVOKE_METHOD_INVOCATION)) {
      for (MethodInfo method : reflectedMethods) {
        CallSite callSite =
          new CallSite(caller, method, this.currentLine);
        callGraph.addEdge(callSite);
      }
      return;
    } else if (
        invocation.equals(Constants.FOR_NAME_METHOD_INVOCATION)
        && !Strings.isNullOrEmpty(currentLoadedString)
    ) {
      // This branch applies only when a non-empty string was loaded. The string is converted to an
      // internal class name, and the edge goes to that class's <clinit> with an empty-argument
      // descriptor.
      MethodInfo clinit = new MethodInfo(
        Utils.classNameToInternalName(this.currentLoadedString),
        "<clinit>", "()");

      CallSite callSite =
        new CallSite(caller, clinit, this.currentLine);

      callGraph.addEdge(callSite);

      return;
    }

    MethodInfo callee = new MethodInfo(receiver, name, Utils.stripReturnType(desc));
    BitSet cone = cones.get(receiver);

    // When the receiver has no cone, or for INVOKESPECIAL and INVOKESTATIC, the target is treated
    // as fixed and gets exactly one edge.
    if (
      cone == null
      || opcode == Opcodes.INVOKESPECIAL
      || opcode == Opcodes.INVOKESTATIC
    ) {
      if (classNameToClassInfo.containsKey(receiver)) {
        ClassInfo classInfo = classNameToClassInfo.get(receiver);
        // Prefers the MethodInfo held by the receiver's ClassInfo, so the edge points at the
        // object that class records.
        MethodInfo method =
          classInfo.getMethodFromNameAndDesc(callee.getMethodName(),
            callee.getDesc());

        if (method != null) {
          CallSite callSite = new CallSite(caller, method, currentLine);
          callGraph.addEdge(callSite);
          return;
        }
      }

      // This is the fallback when the receiver is absent from classNameToClassInfo or its
      // ClassInfo returns no matching method.
      CallSite callSite = new CallSite(caller, callee, this.currentLine);
      callGraph.addEdge(callSite);

      return;
    }

    // In this case, we are seeing a virtual call.
    if (
      this.isStartingThread(callee)
      || this.isExecutingThreadThroughExecutor(callee)
      || this.isExecutingThreadThroughExecutorService(callee)
      || this.isExecutingThreadThroughCompletionService(callee)
    ) {
      // Example: executor.execute(task) adds edges to run() on instantiated classes in the
      // Runnable cone. It then still reaches the else below, which adds execute edges over the
      // receiver's cone.
      this.addVirtualEdge("run", "()", cones.get("java/lang/Runnable"));
    }
    
    if (
      this.isExecutingCallableThroughExecutorService(callee)
      || this.isExecutingCallableThroughCompletionService(callee)
    ) {
      BitSet callableCone = cones.get("java/util/concurrent/Callable");
      // Callable submissions get call() edges instead of edges to the submitting method itself.
      this.addVirtualEdge("call", "()", callableCone);
    } else {
      this.addVirtualEdge(callee.getMethodName(), callee.getDesc(), cone);
    }

    // Guava's Multimap.get returns an empty collection for an unknown key, so the loop then does
    // nothing.
    Collection<MethodInfo> methods =
      classToAppliesToMethods.get(receiver);

    for (MethodInfo method : methods) {
      boolean hasSameNameAndDesc =
        method.getMethodName().equals(callee.getMethodName())
        && method.getDesc().equals(callee.getDesc());

      boolean isAbstract =
        method.getAttributes().contains(MethodInfo.Attribute.ABSTRACT);

      if (hasSameNameAndDesc && !isAbstract) {
        BitSet appliesTo = appliesTos.get(method);

        // Removes the caller's edge to this name and descriptor on each class in the method's
        // applies-to set. It then links the caller straight to the method.
        for (Integer i : new BitSetIterator(appliesTo)) {
          String className = integerToClass.get(i);
          MethodInfo m =
            new MethodInfo(className, name, Utils.stripReturnType(desc));
          CallSite callSite = new CallSite(caller, m, currentLine);
          callGraph.removeEdge(callSite);
        }

        callGraph.addEdge(new CallSite(caller, method, currentLine));
      }
    }
  }

  /**
   * For each instantiated class in the cone whose ClassInfo returns a method for this name and
   * descriptor, adds an edge from the caller. Every other class is skipped.
   */
  private void addVirtualEdge(String methodName, String desc, BitSet cone) {
    for (Integer i : new BitSetIterator(cone)) {
      boolean classNotInstantiated = !instantiatedTypes.get(i);
      String className = integerToClass.get(i);

      if (classNotInstantiated) {
        continue;
      }

      ClassInfo classInfo = classNameToClassInfo.get(className);
      if (classInfo == null) {
        continue;
      }

      MethodInfo coneCallee =
        new MethodInfo(
          className,
          methodName,
          Utils.stripReturnType(desc)
        );

      MethodInfo method = classInfo.getMethodFromNameAndDesc(
        coneCallee.getMethodName(),
        coneCallee.getDesc()
      );

      if (method == null) {
        continue;
      }

      // The edge targets coneCallee, built from the class name, rather than the method that
      // ClassInfo returned.
      CallSite callSite = new CallSite(caller, coneCallee, currentLine);
      callGraph.addEdge(callSite);
    }
  }

  private boolean isExecutingCallableThroughCompletionService(
    MethodInfo callee) {
    return this.isExecutingThroughCompletionService(
      callee, SUBMIT_CALLABLE_DESC);
  }

  private boolean isExecutingThreadThroughCompletionService(
    MethodInfo callee) {
    return this.isExecutingThroughCompletionService(
      callee, SUBMIT_RUNNABLE_DESC);
  }

  /**
   * True for submit with the given descriptor when the class is CompletionService itself or lies
   * in its cone.
   */
  private boolean isExecutingThroughCompletionService(
    MethodInfo callee, String submitMethodDesc) {
    String methodName = callee.getMethodName();
    String desc = callee.getDesc();
    String className = callee.getClassName();
    boolean implementsCompletionService = this.isInConeSet(
      "java/util/concurrent/CompletionService", className);
    boolean isCallingSubmit = methodName.equals("submit")
      && desc.equals(submitMethodDesc);
    return isCallingSubmit
      && (className.equals("java/util/concurrent/CompletionService")
        || implementsCompletionService);
  }

  private boolean isExecutingThreadThroughExecutorService(MethodInfo callee) {
    String methodName = callee.getMethodName();
    String desc = callee.getDesc();
    String className = callee.getClassName();
    boolean implementsExecutorService = this.isInConeSet(
      "java/util/concurrent/ExecutorService", className);
    // Accepts both submit(Runnable, Object) and submit(Runnable).
    boolean isCallingSubmit = methodName.equals("submit")
      && (desc.equals(SUBMIT_RUNNABLE_DESC) || desc.equals("(Ljava/lang/Runnable;)"));
    return isCallingSubmit
      && (className.equals("java/util/concurrent/ExecutorService")
        || implementsExecutorService);
  }

  private boolean isExecutingCallableThroughExecutorService(MethodInfo callee) {
    String methodName = callee.getMethodName();
    String desc = callee.getDesc();
    String className = callee.getClassName();
    boolean implementsExecutorService = this.isInConeSet(
      "java/util/concurrent/ExecutorService", className);
    boolean isCallingSubmit = methodName.equals("submit")
      && desc.equals(SUBMIT_CALLABLE_DESC);
    // invokeAll and invokeAny count both with and without the timeout and TimeUnit arguments.
    boolean isCallingInvokeAll = methodName.equals("invokeAll")
      && (desc.equals("(Ljava/util/Collection;)")
        || desc.equals(
          "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)"));
    boolean isCallingInvokeAny = methodName.equals("invokeAny")
      && (
        desc.equals("(Ljava/util/Collection;)")
        || desc.equals(
          "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)"));
    return (isCallingInvokeAll || isCallingInvokeAny || isCallingSubmit)
      && (className.equals("java/util/concurrent/ExecutorService")
        || implementsExecutorService);
  }

  private boolean isExecutingThreadThroughExecutor(MethodInfo callee) {
    boolean implementsExecutor = this.isInConeSet(
      "java/util/concurrent/Executor", callee.getClassName());

    return callee.getMethodName().equals("execute")
      && callee.getDesc().equals("(Ljava/lang/Runnable;)")
      && (callee.getClassName().equals("java/util/concurrent/Executor")
        || implementsExecutor);
  }

  private boolean isStartingThread(MethodInfo callee) {
    // Unlike the executor checks, the class name itself is not compared here; only membership in
    // the Thread cone counts.
    boolean isAThread = this.isInConeSet("java/lang/Thread", callee.getClassName());

    return callee.getMethodName().equals("start")
      && callee.getDesc().equals("()") && isAThread;
  }

  @Override
  public void visitLdcInsn(Object arg) {
    // Non-string constants are ignored and leave the last string in place.
    if (arg instanceof String) {
      this.currentLoadedString = (String) arg;
    }
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    super.visitLineNumber(line, start);
    this.currentLine = line;
  }

  private boolean isInConeSet(String classA, String classB) {
    BitSet cone = cones.get(classA);
    // True when classB's index bit is set in classA's cone, and false when classA has no cone.
    return cone != null && cones.get(classA).get(classToInteger.get(classB));
  }
}
