/*
 * An ASM visitor run once per class, adding that class's facts to builders and a set owned by the
 * caller so that many classes together fill one hierarchy. visit records the superclass and
 * interface edges. visitMethod records each method and watches its body for NEW. visitEnd turns
 * the methods gathered here into a ClassInfo, so it must come after every visitMethod call of the
 * same class.
 */
package com.obbevia.methods;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Records one class's place in the hierarchy into builders shared by all classes: superclass to
 * subclass (an interface is listed under its superclass, Object), interface to implementer or
 * subinterface, the methods the class defines, the types it creates with NEW, and its
 * {@link ClassInfo}.
 */
class ClassHierarchyClassVisitor extends ClassVisitor {

  private final ImmutableMultimap.Builder<String, String> classToDirectSubclasses;
  private final ImmutableSet.Builder<MethodInfo> methodsDefined;
  /**
   * The caller supplies the class name rather than taking it from visit's name argument; it is the
   * value or key in every entry this visitor adds.
   */
  private final String className;
  private final ImmutableMultimap.Builder<String, String> interfaceToImplementers;
  private final ImmutableMap.Builder<String, ClassInfo> classInfos;
  private final Set<String> instantiatedTypes;
  /**
   * Only this class's methods, gathered by this visitor alone and handed to ClassInfo in visitEnd.
   */
  private final List<MethodInfo> methods = new ArrayList<>();

  ClassHierarchyClassVisitor(int api,
                             ImmutableMultimap.Builder<String, String> classToDirectSubclasses,
                             ImmutableSet.Builder<MethodInfo> methodsDefined,
                             String className,
                             ImmutableMultimap.Builder<String, String> interfaceToImplementers,
                             ImmutableMap.Builder<String, ClassInfo> classInfos,
                             Set<String> instantiatedTypes) {
    super(api);
    this.classToDirectSubclasses = classToDirectSubclasses;
    this.methodsDefined = methodsDefined;
    this.className = className;
    this.interfaceToImplementers = interfaceToImplementers;
    this.classInfos = classInfos;
    this.instantiatedTypes = instantiatedTypes;
  }

  @Override
  public void visit(int version, int access, String name, String signature,
                    String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    // Object itself has no superclass.
    if (superName != null) {
      // The superclass is the key, so lookups go down from a type to its direct subclasses.
      classToDirectSubclasses.put(superName, className);
    }
    if (interfaces != null) {
      for (String implemented : interfaces) {
        interfaceToImplementers.put(implemented, className);
      }
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc,
                                   String signature, String[] exceptions) {
    // The return type is stripped so that callee references built without it compare equal; the
    // access flags become attributes, which MethodInfo equality ignores.
    MethodInfo method = new MethodInfo(className, name,
        Utils.stripReturnType(desc), Utils.attributesFromAccess(access));
    methods.add(method);
    methodsDefined.add(method);
    // The returned visitor has no delegate and overrides only visitTypeInsn, so every other
    // instruction in the body is dropped here.
    return new MethodVisitor(api) {
      @Override
      public void visitTypeInsn(int opcode, String type) {
        if (opcode == Opcodes.NEW) {
          // Only NEW counts as creating a type; CHECKCAST, INSTANCEOF and ANEWARRAY add nothing.
          instantiatedTypes.add(type);
        }
      }
    };
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    // ImmutableMap.Builder throws on a duplicate key when built, so each class name may be visited
    // only once per shared builder.
    classInfos.put(className, new ClassInfo(methods));
  }
}
