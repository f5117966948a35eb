// Stand-in for the pysonar Python analyser: a small call-site finder. It runs python3, whose ast
// module parses every .py file under the root, and reads the call sites it prints as JSON.
package com.obbevia.pysonar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obbevia.methods.CallSite;
import com.obbevia.methods.MethodInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the calls between Python functions of a source tree. A function is named as a
 * {@link MethodInfo} with the module path as class name ("pkg/mod" for pkg/mod.py or
 * pkg/mod/__init__.py), the function name as method name ("Cls.meth" for a method, "&lt;module&gt;"
 * for module-level code) and an empty descriptor. A call is resolved through the module's imports
 * to a function defined in the tree, to a public method stub, or else to the imported module it
 * names; calls that resolve to nothing are left out.
 */
public class Analyzer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String SCRIPT = """
            import ast, json, os, sys

            req = json.load(sys.stdin)
            root = req["root"]
            stubs = {}
            for mod, fn in req["stubs"]:
                stubs.setdefault(mod.replace("/", "."), set()).add(fn)

            modules = {}
            for d, dirs, files in os.walk(root):
                dirs[:] = sorted(x for x in dirs if not x.startswith("."))
                for f in sorted(files):
                    if not f.endswith(".py"):
                        continue
                    path = os.path.join(d, f)
                    parts = os.path.relpath(path, root)[:-3].split(os.sep)
                    is_pkg = parts[-1] == "__init__"
                    if is_pkg:
                        parts = parts[:-1]
                    if not parts:
                        continue
                    try:
                        with open(path, "rb") as h:
                            tree = ast.parse(h.read(), path)
                    except (SyntaxError, ValueError, OSError):
                        continue
                    modules[".".join(parts)] = (tree, is_pkg)

            defs = {}
            for name, (tree, _) in modules.items():
                names = set()
                for node in tree.body:
                    if isinstance(node, (ast.FunctionDef, ast.AsyncFunctionDef)):
                        names.add(node.name)
                    elif isinstance(node, ast.ClassDef):
                        for item in node.body:
                            if isinstance(item, (ast.FunctionDef, ast.AsyncFunctionDef)):
                                names.add(node.name + "." + item.name)
                defs[name] = names

            def known_module(m):
                return m in modules or m in stubs

            def split(qualified, import_module):
                parts = qualified.split(".")
                for i in range(len(parts) - 1, 0, -1):
                    mod, fn = ".".join(parts[:i]), ".".join(parts[i:])
                    if fn in defs.get(mod, ()) or fn in stubs.get(mod, ()):
                        return mod, fn
                for i in range(len(parts) - 1, 0, -1):
                    mod = ".".join(parts[:i])
                    if known_module(mod):
                        return mod, ".".join(parts[i:])
                if import_module and qualified.startswith(import_module + "."):
                    return import_module, qualified[len(import_module) + 1:]
                return None

            def dotted(expr):
                names = []
                while isinstance(expr, ast.Attribute):
                    names.append(expr.attr)
                    expr = expr.value
                if isinstance(expr, ast.Name):
                    names.append(expr.id)
                    return list(reversed(names))
                return None

            sites = []
            for name, (tree, is_pkg) in modules.items():
                package = name if is_pkg else name.rpartition(".")[0]
                aliases = {}
                for node in ast.walk(tree):
                    if isinstance(node, ast.Import):
                        for a in node.names:
                            if a.asname:
                                aliases[a.asname] = (a.name, a.name)
                            else:
                                top = a.name.split(".")[0]
                                aliases[top] = (top, top)
                    elif isinstance(node, ast.ImportFrom):
                        base = node.module or ""
                        if node.level:
                            pkg = package.split(".") if package else []
                            pkg = pkg[:len(pkg) - (node.level - 1)] if node.level > 1 else pkg
                            base = ".".join(pkg + ([base] if base else []))
                        for a in node.names:
                            if a.name != "*":
                                full = base + "." + a.name if base else a.name
                                aliases[a.asname or a.name] = (full, full if known_module(full) else base)

                def resolve(func, cls):
                    names = dotted(func)
                    if not names:
                        return None
                    head, rest = names[0], names[1:]
                    if head == "self" and cls and rest:
                        qualified = ".".join([name, cls] + rest)
                        return split(qualified, name)
                    if head in aliases:
                        full, import_module = aliases[head]
                        return split(".".join([full] + rest), import_module)
                    local = ".".join(names)
                    if local in defs[name]:
                        return name, local
                    if local + ".__init__" in defs[name]:
                        return name, local + ".__init__"
                    return None

                def scan(body, caller, cls):
                    for stmt in body:
                        for node in ast.walk(stmt):
                            if isinstance(node, ast.Call):
                                target = resolve(node.func, cls)
                                if target:
                                    sites.append([name, caller, target[0], target[1], node.lineno])

                top_level = []
                for node in tree.body:
                    if isinstance(node, (ast.FunctionDef, ast.AsyncFunctionDef)):
                        scan(node.body, node.name, None)
                    elif isinstance(node, ast.ClassDef):
                        for item in node.body:
                            if isinstance(item, (ast.FunctionDef, ast.AsyncFunctionDef)):
                                scan(item.body, node.name + "." + item.name, node.name)
                    else:
                        top_level.append(node)
                scan(top_level, "<module>", None)

            json.dump([[a.replace(".", "/"), b, c.replace(".", "/"), d, e] for a, b, c, d, e in sites], sys.stdout)
            """;

    private final List<MethodInfo> publicMethods = new ArrayList<>();
    private final List<CallSite> callSites = new ArrayList<>();

    /**
     * Adds functions of libraries whose source is not under the root, so calls to them resolve.
     */
    public void stubPublicMethods(Path root, List<MethodInfo> methods) {
        publicMethods.addAll(methods);
    }

    /**
     * Replaces the call sites with those found under the root.
     */
    public void analyzeCallGraph(Path root) throws IOException {
        ObjectNode request = MAPPER.createObjectNode();
        request.put("root", root.toAbsolutePath().toString());
        ArrayNode stubs = request.putArray("stubs");
        for (MethodInfo method : publicMethods) {
            stubs.addArray().add(method.getClassName()).add(method.getMethodName());
        }

        Process process = new ProcessBuilder("python3", "-c", SCRIPT)
                .redirectError(Redirect.INHERIT)
                .start();
        JsonNode sites;
        try (OutputStream in = process.getOutputStream()) {
            MAPPER.writeValue(in, request);
        }
        try (InputStream out = process.getInputStream()) {
            sites = MAPPER.readTree(out);
        }
        try {
            int exit = process.waitFor();
            if (exit != 0 || sites == null || !sites.isArray()) {
                throw new IOException("Python call-site analysis failed with exit code " + exit);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while analysing " + root, e);
        }

        callSites.clear();
        for (JsonNode site : sites) {
            MethodInfo caller = new MethodInfo(site.get(0).asText(), site.get(1).asText(), "");
            MethodInfo callee = new MethodInfo(site.get(2).asText(), site.get(3).asText(), "");
            callSites.add(new CallSite(caller, callee, site.get(4).asInt()));
        }
    }

    public Iterable<CallSite> getCallSites() {
        return callSites;
    }
}
