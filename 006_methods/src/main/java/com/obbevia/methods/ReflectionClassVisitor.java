/*
 * Hands every method of the visited class to a ReflectionMethodVisitor that adds to the two shared
 * set builders, so one builder pair can collect results across many classes. The method's access,
 * name and descriptor are not used here; what gets recorded depends only on the method visitor.
 */
package com.obbevia.methods;

import com.google.common.collect.ImmutableSet;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

class ReflectionClassVisitor extends ClassVisitor {

  private final int version;
  private final ImmutableSet.Builder<Type> reflectedClasses;
  private final ImmutableSet.Builder<String> reflectedMethodNames;

  ReflectionClassVisitor(int version,
                         ImmutableSet.Builder<Type> reflectedClasses,
                         ImmutableSet.Builder<String> reflectedMethodNames) {
    super(version);
    this.version = version;
    this.reflectedClasses = reflectedClasses;
    this.reflectedMethodNames = reflectedMethodNames;
  }

  @Override
  public MethodVisitor visitMethod(int access,
                                   String name,
                                   String desc,
                                   String signature,
                                   String[] exceptions) {
    // A new visitor per method, given the same API version this visitor was built with.
    return new ReflectionMethodVisitor(version, reflectedClasses, reflectedMethodNames);
  }

}
