/*
 * Checks that a Python scan follows a call into another module imported with from-import, and that
 * modules come back named with dots.
 */
package com.obbevia.engine.methods;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.logging.NoopLogStream;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PythonMethodsEngineTest {

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void findsCallFromFunctionInOneModuleToFunctionInAnother() throws Exception {
        Path root = temp.getRoot().toPath();
        Files.createDirectories(root.resolve("app"));
        Files.createDirectories(root.resolve("lib"));
        Files.write(root.resolve("app/main.py"),
                "from lib import util\n\n\ndef run():\n    util.helper()\n".getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("lib/util.py"),
                "def helper():\n    pass\n".getBytes(StandardCharsets.UTF_8));

        // The module is given in dotted form with a null descriptor, which is how the Python
        // engine builds its models.
        MethodModel helper = new MethodModel("lib.util", "helper", null);
        Collection<MethodCallData> result = new PythonMethodsEngine().scanMethods(root,
                ImmutableSet.of(new MethodCallData(helper)), new NoopLogStream());

        // Only run starts a chain, since nothing calls it; helper is itself called, so it is the
        // target and not a start.
        MethodModel run = new MethodModel("app.main", "run", null);
        assertEquals(Collections.singletonList(new MethodCallData(helper, Collections.singletonList(
                Collections.singletonList(new MethodCallData.Call(run, helper, 5))))), result);
    }
}
