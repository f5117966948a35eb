/*
 * Each test compiles a small app against the shared library, scans its class folder for vuln and
 * other, and compares the chains found as sorted strings. compileLibrary runs once per class and
 * must come before any scan, since scan compiles against lib. The tests cover virtual calls
 * limited to instantiated types, a Runnable handed to an Executor or a Thread, and reflection
 * through Class.forName, getMethod and invoke.
 */
package com.obbevia.methods;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the Java call graph rests on, checked through the chains a scan finds to two library
 * methods whose class files are not scanned.
 */
public class CallGraphRulesTest {

  @ClassRule
  public static final TemporaryFolder TEMP = new TemporaryFolder();

  private static final MethodInfo VULN = new MethodInfo("lib/Lib", "vuln", "()");
  private static final MethodInfo OTHER = new MethodInfo("lib/Lib", "other", "()");

  /**
   * Set once in compileLibrary and shared by every test; this folder is only on the classpath and
   * is never scanned.
   */
  private static Path lib;

  @BeforeClass
  public static void compileLibrary() throws IOException {
    lib = TEMP.newFolder("lib").toPath();
    Fixtures.compile(lib, null, ImmutableMap.of("lib.Lib",
        "package lib; public class Lib { public static void vuln() {} public static void other() {} }"));
  }

  @Test
  public void virtualCallReachesOnlyInstantiatedSubclasses() throws IOException {
    Map<String, String> sources = ImmutableMap.of(
        "app.Base", "package app; public class Base { public void m() {} }",
        "app.Sub", "package app; public class Sub extends Base { public void m() { lib.Lib.vuln(); } }",
        "app.Unused", "package app; public class Unused extends Base { public void m() { lib.Lib.other(); } }",
        "app.Main", "package app; public class Main {"
            + " public static void main(String[] a) { Base b = new Sub(); b.m(); } }");

    // With main as the only start, Unused.m could be reached only through b.m(), and nothing ever
    // creates an Unused with new.
    Map<MethodInfo, Collection<CallChain>> result = scan(sources, new MainMethodEntryPointResolver());

    // The chain runs through Sub.m and not Base.m, because Sub is the only type the code creates
    // with new.
    assertEquals(Collections.singleton("app/Main.main > app/Sub.m > lib/Lib.vuln"), chains(result, VULN));
    // other is reached by no chain, so it is absent from the result and chains returns an empty
    // set.
    assertEquals(Collections.emptySet(), chains(result, OTHER));
  }

  @Test
  public void runnableHandedToExecutorOrThreadIsCalled() throws IOException {
    Map<String, String> sources = ImmutableMap.of(
        "app.Task", "package app; public class Task implements Runnable { public void run() { lib.Lib.vuln(); } }",
        "app.Start", "package app; public class Start {"
            + " static void viaExecutor(java.util.concurrent.Executor e) { e.execute(new Task()); }"
            + " static void viaThread() { new Thread(new Task()).start(); } }");

    // Both static methods of Start are uncalled, so each may start a chain.
    Map<MethodInfo, Collection<CallChain>> result = scan(sources, new PermissiveEntryPointResolver());

    // Task.run follows the starting method directly; neither execute nor Thread.start appears as a
    // hop in the chain.
    assertEquals(new TreeSet<>(Arrays.asList(
        "app/Start.viaExecutor > app/Task.run > lib/Lib.vuln",
        "app/Start.viaThread > app/Task.run > lib/Lib.vuln")), chains(result, VULN));
  }

  @Test
  public void classForNameReachesStaticInitializerAndInvokeReachesNamedMethod() throws IOException {
    Map<String, String> sources = ImmutableMap.of(
        "app.Target", "package app; public class Target {"
            + " static { lib.Lib.vuln(); }"
            + " public static void run() { lib.Lib.other(); } }",
        "app.Main", "package app; public class Main {"
            + " public static void main(String[] a) throws Exception {"
            + " Class<?> c = Class.forName(\"app.Target\"); c.getMethod(\"run\").invoke(null); } }");

    Map<MethodInfo, Collection<CallChain>> result = scan(sources, new MainMethodEntryPointResolver());

    // <clinit> is Target's static initializer, reached from Class.forName given the class name as
    // a constant string.
    assertEquals(Collections.singleton("app/Main.main > app/Target.<clinit> > lib/Lib.vuln"),
        chains(result, VULN));
    // getMethod("run") followed by invoke leads to Target.run, so other is reached as well.
    assertEquals(Collections.singleton("app/Main.main > app/Target.run > lib/Lib.other"),
        chains(result, OTHER));
  }

  private Map<MethodInfo, Collection<CallChain>> scan(Map<String, String> sources,
                                                     EntryPointResolver resolver) throws IOException {
    Path classes = TEMP.newFolder().toPath();
    Fixtures.compile(classes, lib, sources);
    // Only the compiled app folder is scanned; Lib's methods appear only as callees.
    MethodScanner scanner = new JavaMethodScannerFactory()
        .forDirectory(classes, Arrays.asList(VULN, OTHER), resolver);
    try {
      return scanner.scan();
    } finally {
      // cleanup is in finally, so it runs even when scan throws.
      scanner.cleanup();
    }
  }

  /**
   * Each chain as "Class.method > Class.method > ...", from its start to the vulnerable method.
   */
  private static Set<String> chains(Map<MethodInfo, Collection<CallChain>> result, MethodInfo method) {
    Set<String> chains = new TreeSet<>();
    Collection<CallChain> found = result.get(method);
    // A method with no chain is missing from the map, so it reads here as an empty set.
    if (found == null) {
      return chains;
    }
    for (CallChain chain : found) {
      List<CallSite> calls = chain.getCalls();
      // The text opens with the first call's caller and then adds each callee, so a chain of n
      // calls names n + 1 methods; an empty chain would throw on get(0).
      StringBuilder text = new StringBuilder(name(calls.get(0).getCaller()));
      for (CallSite call : calls) {
        text.append(" > ").append(name(call.getCallee()));
      }
      chains.add(text.toString());
    }
    return chains;
  }

  private static String name(MethodInfo method) {
    // Descriptors are left out, so overloads print alike and would merge into one entry in the
    // TreeSet.
    return method.getClassName() + "." + method.getMethodName();
  }
}
