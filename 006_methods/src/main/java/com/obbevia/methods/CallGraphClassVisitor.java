/*
 * Creates a call-graph method visitor for each method of one class. Every visitor receives the
 * same CallGraph, cone bitsets, applies-to data and class tables, so all methods of all visited
 * classes add edges to one shared graph. The settings arrive as a Data value built through
 * builder(), and the constructor copies each property into a field.
 */
package com.obbevia.methods;

import com.google.common.collect.Multimap;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.inferred.freebuilder.FreeBuilder;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

class CallGraphClassVisitor extends ClassVisitor {

  private final int version;
  private final CallGraph callGraph;
  private final String className;
  private final Map<String, BitSet> cones;
  private final Map<MethodInfo, BitSet> appliesTo;
  private final List<String> integerToClass;
  private final Map<String, ClassInfo> classNameToClassInfo;
  private final Multimap<String, MethodInfo> classToAppliesToMethods;
  private final Collection<MethodInfo> reflectedMethods;
  private Map<String, Integer> classToInteger;
  private final BitSet instantiatedTypes;

  @FreeBuilder
  interface Data {
    int getVersion();
    CallGraph getCallGraph();
    String getClassName();
    Map<String, BitSet> getCones();
    Map<MethodInfo, BitSet> getAppliesTo();
    List<String> getIntegerToClass();
    Map<String, ClassInfo> getClassNameToClassInfo();
    Multimap<String, MethodInfo> getClassToAppliesToMethods();
    Collection<MethodInfo> getReflectedMethods();
    Map<String, Integer> getClassToInteger();
    BitSet getInstantiatedTypes();

    /**
     * Data.Builder extends the FreeBuilder builder for this interface, and builder() is how
     * callers obtain one.
     */
    class Builder extends CallGraphClassVisitor_Data_Builder {}
  }

  CallGraphClassVisitor(Data data) {
    super(data.getVersion());
    this.version = data.getVersion();
    this.callGraph = data.getCallGraph();
    this.className = data.getClassName();
    this.cones = data.getCones();
    this.appliesTo = data.getAppliesTo();
    this.integerToClass = data.getIntegerToClass();
    this.classNameToClassInfo = data.getClassNameToClassInfo();
    this.instantiatedTypes = data.getInstantiatedTypes();
    this.classToAppliesToMethods = data.getClassToAppliesToMethods();
    this.reflectedMethods = data.getReflectedMethods();
    this.classToInteger = data.getClassToInteger();
  }

  public MethodVisitor visitMethod(int access, String name,
    String desc, String signature, String[] exceptions) {

    // The caller is identified by this class name, the method name, the descriptor after
    // Utils.stripReturnType, and attributes derived from the access flags.
    MethodInfo caller = new MethodInfo(className, name,
      Utils.stripReturnType(desc), Utils.attributesFromAccess(access));

    // A fresh visitor is returned for each method instead of super.visitMethod. Both visitors are
    // built without a delegate, so nothing is forwarded further.
    return new CallGraphBuilderMethodVisitor(
      version, callGraph, caller,
      cones, appliesTo, integerToClass,
      classNameToClassInfo, instantiatedTypes,
      classToAppliesToMethods, reflectedMethods,
      classToInteger);
  }

  static public Data.Builder builder() {
    return new Data.Builder();
  }
}
