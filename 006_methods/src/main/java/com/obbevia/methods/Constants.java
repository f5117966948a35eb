package com.obbevia.methods;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Opcodes;

/**
 * Library calls and types the call graph treats specially: reflection, threads and executors.
 * Descriptors carry no return type.
 */
final class Constants {

  /** Method.invoke(Object, Object...). */
  static final MethodInvocation INVOKE_METHOD_INVOCATION = new MethodInvocation(
      Opcodes.INVOKEVIRTUAL,
      new MethodInfo("java/lang/reflect/Method", "invoke",
          "(Ljava/lang/Object;[Ljava/lang/Object;)"));

  /** Class.forName(String). */
  static final MethodInvocation FOR_NAME_METHOD_INVOCATION = new MethodInvocation(
      Opcodes.INVOKESTATIC,
      new MethodInfo("java/lang/Class", "forName", "(Ljava/lang/String;)"));

  /** Class.getMethod(String, Class...). */
  static final MethodInvocation GET_METHOD_INVOCATION = new MethodInvocation(
      Opcodes.INVOKEVIRTUAL,
      new MethodInfo("java/lang/Class", "getMethod",
          "(Ljava/lang/String;[Ljava/lang/Class;)"));

  static final ImmutableList<String> EXECUTOR_IMPLEMENTORS = ImmutableList.of(
      "java/util/concurrent/AbstractExecutorService",
      "java/util/concurrent/ThreadPoolExecutor",
      "java/util/concurrent/ScheduledThreadPoolExecutor",
      "java/util/concurrent/ForkJoinPool");

  static final ImmutableList<String> EXECUTOR_SERVICE_IMPLEMENTORS = EXECUTOR_IMPLEMENTORS;

  static final ImmutableList<String> COMPLETION_SERVICE_IMPLEMENTORS = ImmutableList.of(
      "java/util/concurrent/ExecutorCompletionService");

  /**
   * Seeded as direct subclasses of Object so they get indices and cones without their class files.
   * No name repeats.
   */
  static final ImmutableList<String> CONCURRENT_CLASSES = ImmutableList.<String>builder()
      .add("java/lang/Runnable")
      .add("java/lang/Thread")
      .add("java/util/concurrent/Callable")
      .add("java/util/concurrent/Executor")
      .add("java/util/concurrent/ExecutorService")
      .add("java/util/concurrent/CompletionService")
      .addAll(EXECUTOR_IMPLEMENTORS)
      .addAll(COMPLETION_SERVICE_IMPLEMENTORS)
      .build();

  private Constants() {
  }
}
