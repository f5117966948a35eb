/*
 * Builds a call graph from class bytecode read with ASM. Class readers are gathered from class
 * files or jar entries, and every load reruns the hierarchy analysis over all readers gathered so
 * far. That analysis collects subclass and implementer links, seeded with fixed entries for
 * java/lang/Object and some java.util.concurrent interfaces. It numbers each class and computes
 * per-type "cones" (bitsets of a type and everything below it), per-method appliesTo sets and a
 * type-to-method cache. build() then visits every class again with CallGraphClassVisitor, handing
 * it all these structures and the shared callGraph, so withPaths or withJar must run before
 * build().
 */
package com.obbevia.methods;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class JavaCallGraphBuilder implements CallGraphBuilder {

  /**
   * Shared by every CallGraphClassVisitor created in build(), which fill it in, and returned as-is
   * by getCallGraph().
   */
  private final CallGraph callGraph = new CallGraph();
  /**
   * Accumulates across withPaths/withJar calls; each call reanalyses the whole list, not just the
   * newly added readers.
   */
  private final List<ClassReader> classReaders = new ArrayList<>();
  /**
   * Maps a type name to the bitset of classToInteger indices for that type and all its subtypes;
   * interfaces hold the union of their implementers' cones. Filled in place by the buildCones*
   * methods and never cleared, so a later load overwrites only the entries it reaches again.
   */
  private final Map<String, BitSet> cones = new HashMap<>();

  private ImmutableMultimap<String, String> classToDirectSubclasses;
  private ImmutableMultimap<String, String> interfaceToImplementers;
  private ImmutableMultimap<String, MethodInfo> classToAppliesToMethods;
  /**
   * Index 0 is always java/lang/Object; integerToClassNames is the inverse list, so
   * integerToClassNames.get(classToInteger.get(n)) gives n back.
   */
  private ImmutableMap<String, Integer> classToInteger;
  private ImmutableMap<MethodInfo, BitSet> appliesTos;
  private ImmutableMap<String, ClassInfo> classNameToClassInfo;
  private ImmutableSet<MethodInfo> methodsDefined;
  private ImmutableSet<MethodInfo> reflectedMethods;

  private ImmutableList<String> integerToClassNames;
  private BitSet instantiatedTypes;

  /**
   * Each path is parsed as one class file; if any path fails to read, the IOException propagates,
   * readers already added stay in the list and no analysis runs.
   */
  void withPaths(Collection<Path> paths) throws IOException {
    for (Path path : paths) {
      try (InputStream in = Files.newInputStream(path)) {
        ClassReader cr = new ClassReader(in);
        classReaders.add(cr);
      }
    }
    collectClassHierarchyInformation();
  }

  /**
   * Only non-directory entries whose name ends in .class (any letter case) are parsed, and a class
   * is kept only when its internal name matches the entry path, e.g. entry com/x/A.class is kept
   * only if the class is com/x/A.
   */
  void withJar(InputStream jar) throws IOException {
    JarInputStream jis = new JarInputStream(jar);
    JarEntry jarEntry;
    while ((jarEntry = jis.getNextJarEntry()) != null) {
      try {
        if (!jarEntry.isDirectory() && jarEntry.getName().toLowerCase().endsWith(".class")) {
          // The ClassReader reads from the jar stream at its current position, which covers only
          // the current entry's bytes.
          ClassReader cr = new ClassReader(jis);
          String fileName = jarEntry.getName();
          String fileNameWithoutExt = fileName.substring(0, fileName.length() - ".class".length());
          boolean nameCorrespondsWithPath = cr.getClassName().equals(fileNameWithoutExt);
          if (nameCorrespondsWithPath) {
            classReaders.add(cr);
          }
        }
      } finally {
        // Closing the entry in finally moves the stream past the entry even when parsing throws.
        jis.closeEntry();
      }
    }
    collectClassHierarchyInformation();
  }

  /**
   * The fields copied into Data are set only by collectClassHierarchyInformation, so this relies
   * on a prior withPaths or withJar call.
   */
  @Override
  public void build() {
    for (ClassReader cr : classReaders) {
      String className = cr.getClassName();
      CallGraphClassVisitor.Data data = CallGraphClassVisitor.builder()
              .setVersion(Opcodes.ASM5)
              .setCallGraph(callGraph)
              .setClassName(className)
              .putAllCones(cones)
              .putAllAppliesTo(appliesTos)
              .addAllIntegerToClass(integerToClassNames)
              .putAllClassNameToClassInfo(classNameToClassInfo)
              .setInstantiatedTypes(instantiatedTypes)
              .addAllReflectedMethods(reflectedMethods)
              .putAllClassToAppliesToMethods(classToAppliesToMethods)
              .putAllClassToInteger(classToInteger)
              .build();
      // Flags 0 asks ASM for a full parse, including method bodies, which the call-graph visitor
      // needs.
      cr.accept(new CallGraphClassVisitor(data), 0);
    }
  }

  /**
   * Matches on name only, so every overload of the name is returned whatever its descriptor.
   */
  private Set<MethodInfo> getMethodsWithName(Collection<MethodInfo> methods, String methodName) {
    Set<MethodInfo> result = new HashSet<>();
    for (MethodInfo method: methods) {
      if (method.getMethodName().equals(methodName)) {
        result.add(method);
      }
    }
    return result;
  }

  /**
   * Order matters: the hierarchy pass fills the builders, indices are assigned from its result,
   * instantiated types are mapped to those indices, reflection is resolved against
   * classNameToClassInfo, and the bitset structures are built last from all of it.
   */
  private void collectClassHierarchyInformation() {
    ImmutableSet.Builder<MethodInfo> methodsDefinedBuilder = ImmutableSet.builder();
    ImmutableMultimap.Builder<String, String> classToDirectSubclassesBuilder =
            ImmutableMultimap.builder();
    // Seeding these names as direct subclasses of Object gives them indices and cones even when
    // their classes are not among the scanned ones.
    classToDirectSubclassesBuilder.putAll(
            "java/lang/Object",
            Constants.CONCURRENT_CLASSES);
    ImmutableMultimap.Builder<String, String> interfaceToImplementersBuilder =
            ImmutableMultimap.builder();
    // These seeded keys also make Runnable and the executor interfaces count as interfaces in
    // isInterface.
    interfaceToImplementersBuilder.put(
            "java/lang/Runnable",
            "java/lang/Thread");
    interfaceToImplementersBuilder.putAll(
            "java/util/concurrent/Executor",
            Constants.EXECUTOR_IMPLEMENTORS);
    interfaceToImplementersBuilder.putAll(
            "java/util/concurrent/ExecutorService",
            Constants.EXECUTOR_SERVICE_IMPLEMENTORS);
    interfaceToImplementersBuilder.putAll(
            "java/util/concurrent/CompletionService",
            Constants.COMPLETION_SERVICE_IMPLEMENTORS);

    ImmutableMap.Builder<String, ClassInfo> classNameToClassInfoBuilder = ImmutableMap.builder();
    Set<String> instantiatedTypesHashSet = new HashSet<>();

    for (ClassReader cr : classReaders) {
      String className = cr.getClassName();
      cr.accept(new ClassHierarchyClassVisitor(
              Opcodes.ASM5,
              classToDirectSubclassesBuilder,
              methodsDefinedBuilder,
              className,
              interfaceToImplementersBuilder,
              classNameToClassInfoBuilder,
              instantiatedTypesHashSet),
      0);
    }
    methodsDefined = methodsDefinedBuilder.build();
    classToDirectSubclasses = classToDirectSubclassesBuilder.build();
    classNameToClassInfo = classNameToClassInfoBuilder.build();
    interfaceToImplementers = interfaceToImplementersBuilder.build();

    initializeMappers();
    // Needs classToInteger from initializeMappers; instantiated type names that got no index are
    // dropped.
    instantiatedTypes = mapClassesToBitSet(instantiatedTypesHashSet);

    ImmutableSet.Builder<Type> reflectedClassesBuilder = ImmutableSet.builder();
    ImmutableSet.Builder<String> reflectedMethodNamesBuilder = ImmutableSet.builder();

    // A second pass over the same readers; ReflectionMethodVisitor fills the shared builders with
    // classes and method names seen in method bodies.
    for (ClassReader cr : classReaders) {
      cr.accept(new ReflectionClassVisitor(
              Opcodes.ASM5,
              reflectedClassesBuilder,
              reflectedMethodNamesBuilder),
      0);
    }

    ImmutableSet<Type> reflectedClasses = reflectedClassesBuilder.build();
    ImmutableSet<String> reflectedMethodNames = reflectedMethodNamesBuilder.build();

    ImmutableSet.Builder<MethodInfo> reflectedMethodsBuilder = ImmutableSet.builder();

    // Any method whose class is among the reflected classes and whose name is among
    // the reflected method names is assumed to be reachable by reflection.
    for (Type classType : reflectedClasses) {

      // Forms the cross product of reflected classes and names, e.g. 2 classes and 3 names give up
      // to 6 lookups; classes outside the scanned set are skipped by the check below.
      for (String methodName: reflectedMethodNames) {
        String className = classType.getInternalName();

        if (classNameToClassInfo.containsKey(className)) {
          ClassInfo classInfo = classNameToClassInfo.get(className);
          reflectedMethodsBuilder.addAll(getMethodsWithName(classInfo.getMethods(), methodName));
        }
      }

    }

    reflectedMethods = reflectedMethodsBuilder.build();

    buildDataStructuresForAnalysis();
  }

  /**
   * Class cones come first because interface cones union them; Object's cone is widened after
   * that, and appliesTo and the cache read the finished cones.
   */
  private void buildDataStructuresForAnalysis() {
    buildConesForClasses();
    buildConesForInterfaces();
    buildConeForObject();
    buildAppliesTo();
    buildCache();
  }


  /**
   * Records a method for a type when Utils.setDifference(cone, appliesTo) is empty, e.g. cone
   * {3,5} with appliesTo {1,3,5}; an empty cone passes for every method. The check runs for every
   * type and method pair.
   */
  private void buildCache() {
    ImmutableMultimap.Builder<String, MethodInfo> classToAppliesToMethodsBuilder =
            ImmutableMultimap.builder();
    for (Map.Entry<String, BitSet> conesEntry : cones.entrySet()) {
      String className = conesEntry.getKey();
      BitSet cone = conesEntry.getValue();

      for (Map.Entry<MethodInfo, BitSet> appliesToEntry : appliesTos.entrySet()) {
        BitSet appliesTo = appliesToEntry.getValue();
        MethodInfo methodInfo = appliesToEntry.getKey();

        BitSet bs = Utils.setDifference(cone, appliesTo);
        boolean appliesToCoversCone = bs.isEmpty();
        if (appliesToCoversCone) {
          classToAppliesToMethodsBuilder.put(className, methodInfo);
        }
      }
    }
    classToAppliesToMethods = classToAppliesToMethodsBuilder.build();
  }

  /**
   * Numbers Object as 0, then the scanned classes and Object's direct subclasses (including the
   * seeded concurrent classes) from 1 upward in Sets.union iteration order. Types outside that
   * union get no index, and the numbering holds only within one analysis run.
   */
  private void initializeMappers() {
    int count = 0;
    ImmutableMap.Builder<String, Integer> classToIntegerBuilder = ImmutableMap.builder();
    classToIntegerBuilder.put("java/lang/Object", count);
    ImmutableList.Builder<String> integerToClassBuilder = ImmutableList.builder();
    integerToClassBuilder.add("java/lang/Object");
    count++;
    Set<String> classNames = classNameToClassInfo.keySet();
    Set<String> subclassNames = new HashSet<>(classToDirectSubclasses.get("java/lang/Object"));
    Set<String> union = Sets.union(classNames, subclassNames);
    for (String className : union) {
      classToIntegerBuilder.put(className, count);
      integerToClassBuilder.add(className);
      count++;
    }
    classToInteger = classToIntegerBuilder.build();
    integerToClassNames = integerToClassBuilder.build();
  }


  /**
   * ORs each direct subclass's cone into the BitSet already stored for Object, mutating it in
   * place; it assumes Object and each of those subclasses already have a cone entry.
   */
  private void buildConeForObject() {
    BitSet bs = cones.get("java/lang/Object");
    for (String subclass : classToDirectSubclasses.get("java/lang/Object")) {
      bs.or(cones.get(subclass));
    }
  }

  /**
   * Iterative post-order walk down from Object: a node is left on the stack on its first visit
   * while its children are pushed, and its cone is built when it surfaces again. For Object→A→B, B
   * gets {B}, then A gets {A,B}, then Object gets {0,A,B}. Interfaces are popped without a cone
   * and handled later.
   */
  private void buildConesForClasses() {
    String root = "java/lang/Object";
    Deque<String> stack = new ArrayDeque<>();
    stack.push(root);
    Set<String> visited = new HashSet<>();
    while (!stack.isEmpty()) {
      String currentClass = stack.peek();
      if (isInterface(currentClass)) {
        stack.pop();
        continue;
      }
      Collection<String> classChildren = classToDirectSubclasses.get(currentClass);
      boolean isLeafNode = classChildren == null || classChildren.isEmpty();
      if (isLeafNode) {
        BitSet bs = new BitSet();
        bs.set(classToInteger.get(currentClass));
        cones.put(currentClass, bs);
        visited.add(currentClass);
        stack.pop();
      } else if (visited.contains(currentClass)) {
        BitSet bs = new BitSet();
        bs.set(classToInteger.get(currentClass));
        for (String child : classChildren) {
          // Interface children have no cone yet at this point and are skipped.
          if (cones.containsKey(child)) {
            bs.or(cones.get(child));
          }
        }
        cones.put(currentClass, bs);
        // The revisited node is at the head again because all its children have already been
        // popped, so this removes the same element pop() would.
        stack.removeFirst();
      } else {
        // not visited
        visited.add(currentClass);
        for (String className : classChildren) {
          stack.push(className);
        }
      }
    }
  }

  /**
   * Walks the interface hierarchy from Object's direct subclasses the same way. Classes pushed as
   * implementers are popped at once; an interface's cone is the union of the cones of its
   * implementers and subinterfaces. It sets no bit for the interface itself, and members without a
   * cone are skipped.
   */
  private void buildConesForInterfaces() {
    String root = "java/lang/Object";
    Collection<String> subclasses = classToDirectSubclasses.get(root);
    Deque<String> stack = new ArrayDeque<>();
    Set<String> visited = new HashSet<>();

    stack.addAll(subclasses);

    while (!stack.isEmpty()) {
      String currentInterface = stack.peek();
      if (!isInterface(currentInterface)) {
        stack.pop();
        continue;
      }
      Collection<String> implementersAndDirectSubinterfaces =
              interfaceToImplementers.get(currentInterface);
      Collection<String> directSubinterfaces = new HashSet<>();
      for (String i : implementersAndDirectSubinterfaces) {
        if (isInterface(i)) {
          directSubinterfaces.add(i);
        }
      }
      boolean isLeafNode = directSubinterfaces.isEmpty();
      if (isLeafNode) {
        BitSet cone = new BitSet();
        for (String implementer : implementersAndDirectSubinterfaces) {
          if (cones.containsKey(implementer)) {
            cone.or(cones.get(implementer));
          }
        }
        cones.put(currentInterface, cone);
        stack.pop();
      } else if (visited.contains(currentInterface)) {
        BitSet cone = new BitSet();
        for (String implementerOrSubInterface : implementersAndDirectSubinterfaces) {
          if (cones.containsKey(implementerOrSubInterface)) {
            cone.or(cones.get(implementerOrSubInterface));
          }
        }
        cones.put(currentInterface, cone);
        stack.pop();
      } else {
        // not visited
        visited.add(currentInterface);
        for (String className : implementersAndDirectSubinterfaces) {
          stack.push(className);
        }
      }
    }

  }

  /**
   * appliesTo is the defining class's cone minus the cones of the nearest subclasses that redefine
   * the method. If A (1) has subclasses B (2) and C (3) and only B redefines m, appliesTo(A.m) =
   * {1,2,3} minus {2} = {1,3}. A class without a cone yields an empty set.
   */
  private void buildAppliesTo() {
    ImmutableMap.Builder<MethodInfo, BitSet> appliesToBuilder = ImmutableMap.builder();
    for (MethodInfo method : methodsDefined) {
      BitSet overridersCone = directlyOverridingClasses(method);
      BitSet bitSet = cones.get(method.getClassName());
      BitSet coneBS = bitSet == null ? new BitSet() : bitSet;
      BitSet appliesTo = Utils.setDifference(coneBS, overridersCone);
      appliesToBuilder.put(method, appliesTo);
    }
    appliesTos = appliesToBuilder.build();
  }

  /**
   * Breadth-first walk down from the direct subclasses; a subclass defining the same name and
   * descriptor adds its whole cone and is not expanded further, while the others are expanded.
   */
  private BitSet directlyOverridingClasses(MethodInfo method) {
    String className = method.getClassName();
    BitSet overridersCone = new BitSet();
    ImmutableCollection<String> directSubclasses = classToDirectSubclasses.get(className);
    if (directSubclasses == null || directSubclasses.isEmpty()) {
      return overridersCone;
    }
    Deque<String> queue = new ArrayDeque<>(directSubclasses);
    while (!queue.isEmpty()) {
      String currentClass = queue.remove();
      MethodInfo overridingMethod = new MethodInfo(currentClass,
              method.getMethodName(),
              method.getDesc());
      if (methodsDefined.contains(overridingMethod)) {
        BitSet bitSet = cones.get(currentClass);
        if (bitSet != null) {
          overridersCone.or(bitSet);
        }
      } else if (classToDirectSubclasses.get(currentClass) != null &&
              !classToDirectSubclasses.get(currentClass).isEmpty()) {
        queue.addAll(classToDirectSubclasses.get(currentClass));
      }
    }
    return overridersCone;
  }

  private BitSet mapClassesToBitSet(Collection<String> classes) {
    BitSet bs = new BitSet(classToInteger.size());
    for (String className : classes) {
      if (classToInteger.containsKey(className)) {
        bs.set(classToInteger.get(className));
      }
    }
    return bs;
  }

  /**
   * A name counts as an interface only if at least one implementer is recorded for it, so an
   * interface with none is treated as a class.
   */
  boolean isInterface(String className) {
    return interfaceToImplementers.containsKey(className);
  }

  @Override
  public CallGraph getCallGraph() {
    return callGraph;
  }

  @Override
  public Set<MethodInfo> getMethodsDefined() {
    return Collections.unmodifiableSet(methodsDefined);
  }
}
