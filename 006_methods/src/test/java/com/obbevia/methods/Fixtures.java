/*
 * Sources are fed from memory to the system compiler, so the tests need a JDK at run time; without
 * one, ToolProvider returns no compiler.
 */
package com.obbevia.methods;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles small Java sources to class files (--release 8, which ASM 7.0 reads) for the tests.
 */
public final class Fixtures {

  public static void compile(Path out, Path classpath, Map<String, String> sources) throws IOException {
    Files.createDirectories(out);
    List<JavaFileObject> units = new ArrayList<>();
    for (Map.Entry<String, String> source : sources.entrySet()) {
      URI uri = URI.create("string:///" + source.getKey().replace('.', '/') + ".java");
      units.add(new SimpleJavaFileObject(uri, JavaFileObject.Kind.SOURCE) {
        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
          return source.getValue();
        }
      });
    }
    List<String> options = new ArrayList<>(Arrays.asList("--release", "8", "-d", out.toString()));
    // -cp is added only when a classpath is given; the library itself is compiled with null.
    if (classpath != null) {
      options.addAll(Arrays.asList("-cp", classpath.toString()));
    }
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // With no writer or listener passed, diagnostics go to standard error, and any compile error
    // makes call() return false.
    if (!compiler.getTask(null, null, null, options, null, units).call()) {
      throw new IllegalStateException("fixture does not compile");
    }
  }

  private Fixtures() {
  }
}
