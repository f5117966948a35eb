/*
 * Checks end to end that a Java scan of compiled classes reports a chain only for the library
 * method that is reached, giving the source line of each hop.
 */
package com.obbevia.engine.methods;

import com.obbevia.methods.Fixtures;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.logging.NoopLogStream;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassMethodsEngineTest {

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void findsChainFromMainToCalledLibraryMethodOnly() throws Exception {
        Path lib = temp.newFolder("lib").toPath();
        // The library is compiled into its own folder outside the scanned project, so its class
        // files are never scanned.
        Fixtures.compile(lib, null, ImmutableMap.of("lib.Lib",
                "package lib; public class Lib { public static void vuln() {} public static void other() {} }"));
        Path project = temp.newFolder("project").toPath();
        // The classes land in project/classes, a subfolder of the root, and compile against lib on
        // the classpath.
        Fixtures.compile(project.resolve("classes"), lib, ImmutableMap.of("app.Main",
                "package app; public class Main {\n"
                        + "  public static void main(String[] args) {\n"
                        + "    helper();\n"
                        + "  }\n"
                        + "  static void helper() {\n"
                        + "    lib.Lib.vuln();\n"
                        + "  }\n"
                        + "}\n"));

        MethodModel vuln = new MethodModel("lib/Lib", "vuln", "()");
        MethodModel other = new MethodModel("lib/Lib", "other", "()");
        // other is asked for, but nothing calls it, so it gets no entry in the result.
        Collection<MethodCallData> result = new ClassMethodsEngine().scanMethods(project,
                ImmutableSet.of(new MethodCallData(vuln), new MethodCallData(other)), new NoopLogStream());

        // main starts the chain because nothing calls it; its descriptor keeps the argument type
        // but drops the return type.
        MethodModel main = new MethodModel("app/Main", "main", "([Ljava/lang/String;)");
        MethodModel helper = new MethodModel("app/Main", "helper", "()");
        assertEquals(Collections.singletonList(new MethodCallData(vuln, Collections.singletonList(Arrays.asList(
                new MethodCallData.Call(main, helper, 3),
                new MethodCallData.Call(helper, vuln, 6))))), result);
    }
}
