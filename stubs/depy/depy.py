#!/usr/bin/env python3
# Stand-in for the Python dependency-graph script the agent's PIP collector runs
# (python depy-<v>.py --out <file> [-r <requirements>] [--system-site-packages]
# [--use-system-pip] <project root>). A run puts it at ~/.srcclr/depy/depy-<v>.py and sets
# SRCCLR_DEPY_VERSION=<v>, so nothing is downloaded. It installs nothing: it reads the requirements
# file(s) and setup.py it is given and writes the graph JSON {"graphs":[G]}. Transitive
# dependencies come from the metadata of locally installed distributions, else there are none.
# Python 3.8+, standard library only.
"""Writes the dependency graph of a Python project as graph JSON."""

import argparse
import ast
import importlib.metadata
import json
import os
import platform
import re
import sys

DEFAULT_FILES = ("requirements.txt", "requirements-dev.txt", "dev-requirements.txt")
NAME = re.compile(r"^([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)\s*(\[[^\]]*\])?\s*(.*)$")
PIN = re.compile(r"===?\s*([^\s,;]+)")


def coords(name, version):
    return {"coordinateType": "PYPI", "coordinate1": name, "coordinate2": None,
            "version": version, "scope": None, "platform": None}


def graph(name, version, directs, filename, line):
    return {"coords": coords(name, version), "directs": directs, "filename": filename,
            "lineNumber": line, "sha1": None, "sha2": None, "bytecodeHash": None}


def find_dist(name):
    for candidate in (name, name.replace("-", "_"), name.replace("_", "-"), name.lower()):
        try:
            return importlib.metadata.distribution(candidate)
        except importlib.metadata.PackageNotFoundError:
            pass
    return None


def parse_requirement(text):
    """(name, pinned version or None, marker or None) of one requirement, or None."""
    text = text.strip()
    marker = None
    if ";" in text:
        text, marker = text.split(";", 1)
        marker = marker.strip()
    m = NAME.match(text.strip())
    if not m:
        return None
    name, _, rest = m.groups()
    if rest.startswith("@"):
        return name, None, marker
    pin = PIN.search(rest)
    return name, (pin.group(1) if pin else None), marker


MARKER_CLAUSE = re.compile(r"""([\w.]+|"[^"]*"|'[^']*')\s*(===|==|!=|<=|>=|~=|<|>|not\s+in|in)\s*([\w.]+|"[^"]*"|'[^']*')""")
MARKER_ENV = {
    "os_name": os.name, "sys_platform": sys.platform, "platform_system": platform.system(),
    "platform_machine": platform.machine(), "platform_python_implementation": platform.python_implementation(),
    "implementation_name": sys.implementation.name, "python_version": "%d.%d" % sys.version_info[:2],
    "python_full_version": platform.python_version(), "extra": "",
}


def version_key(v):
    return tuple(int(p) if p.isdigit() else 0 for p in re.split(r"[.]", v))


def marker_value(token):
    if token[0] in "\"'":
        return token[1:-1]
    return MARKER_ENV.get(token, token)


def marker_holds(marker):
    """Evaluates an environment marker such as 'sys_platform == "win32"'; None when it can't be read."""
    def clause(m):
        lhs, op, rhs = marker_value(m.group(1)), " ".join(m.group(2).split()), marker_value(m.group(3))
        if op in ("in", "not in"):
            return str((lhs in rhs) == (op == "in"))
        a, b = lhs, rhs
        if re.match(r"^[\d.]+$", lhs) and re.match(r"^[\d.*]+$", rhs):
            a, b = version_key(lhs), version_key(rhs.rstrip(".*"))
        return str({"==": a == b, "===": a == b, "~=": a >= b, "!=": a != b, "<": a < b,
                    "<=": a <= b, ">": a > b, ">=": a >= b}[op])
    expr = MARKER_CLAUSE.sub(clause, marker)
    if not re.match(r"^(\s|and|or|True|False|\(|\))*$", expr):
        return None
    # Only True/False, and/or and parentheses are left.
    return eval(expr)


def transitives(dist, filename, seen):
    """Graphs of what an installed distribution requires (extras left out)."""
    result = []
    for req in dist.requires or []:
        parsed = parse_requirement(req)
        if parsed is None:
            continue
        name, pinned, marker = parsed
        sub = find_dist(name)
        holds = marker_holds(marker) if marker else True
        # A requirement whose marker can't be read counts when it is installed.
        if holds is False or (holds is None and sub is None):
            continue
        key = name.lower()
        directs = [] if sub is None or key in seen else transitives(sub, filename, seen | {key})
        version = sub.version if sub is not None else pinned
        result.append(graph(name, version, directs, filename, None))
    return result


def direct(name, pinned, filename, line):
    dist = find_dist(name)
    version = pinned or (dist.version if dist is not None else None)
    directs = transitives(dist, filename, {name.lower()}) if dist is not None else []
    return graph(name, version, directs, filename, line)


def read_requirements(path, root, done):
    """Graphs of one requirements file, following -r includes."""
    path = os.path.abspath(path)
    if path in done:
        return []
    done.add(path)
    filename = relative(path, root)
    result = []
    with open(path, encoding="utf-8") as f:
        lines = f.read().splitlines()
    i = 0
    while i < len(lines):
        number = i + 1
        line = lines[i]
        while line.endswith("\\") and i + 1 < len(lines):
            i += 1
            line = line[:-1] + lines[i]
        i += 1
        line = re.sub(r"(^|\s)#.*$", "", line).strip()
        if not line:
            continue
        if line.startswith("-"):
            include = re.match(r"^(-r|--requirement)[\s=]+(\S+)", line)
            if include:
                result.extend(read_requirements(os.path.join(os.path.dirname(path), include.group(2)), root, done))
            continue
        if "://" in line or line.startswith((".", "/")):
            continue
        parsed = parse_requirement(line)
        if parsed is not None:
            result.append(direct(parsed[0], parsed[1], filename, number))
    return result


def literal_list(node, assignments):
    if isinstance(node, ast.Name):
        node = assignments.get(node.id)
    if isinstance(node, (ast.List, ast.Tuple)):
        return [e for e in node.elts if isinstance(e, ast.Constant) and isinstance(e.value, str)]
    return []


def read_setup(path, root):
    """(name, version, graphs) from the literal arguments of setup(...); setup.py is not run."""
    filename = relative(path, root)
    with open(path, encoding="utf-8") as f:
        tree = ast.parse(f.read(), path)
    assignments = {}
    for node in tree.body:
        if isinstance(node, ast.Assign):
            for target in node.targets:
                if isinstance(target, ast.Name):
                    assignments[target.id] = node.value
    for node in ast.walk(tree):
        if isinstance(node, ast.Call) and getattr(node.func, "id", getattr(node.func, "attr", None)) == "setup":
            kw = {k.arg: k.value for k in node.keywords if k.arg}
            name = kw.get("name")
            version = kw.get("version")
            graphs = []
            for req in literal_list(kw.get("install_requires"), assignments):
                parsed = parse_requirement(req.value)
                if parsed is not None:
                    graphs.append(direct(parsed[0], parsed[1], filename, req.lineno))
            return (name.value if isinstance(name, ast.Constant) else None,
                    version.value if isinstance(version, ast.Constant) else None,
                    graphs)
    return None, None, []


def relative(path, root):
    path = os.path.abspath(path)
    rel = os.path.relpath(path, root)
    return path if rel.startswith("..") else rel


def main(argv):
    parser = argparse.ArgumentParser(description="Writes the dependency graph of a Python project.")
    parser.add_argument("--out", required=True)
    parser.add_argument("-r", "--requirement", action="append", default=[])
    parser.add_argument("--system-site-packages", action="store_true")
    parser.add_argument("--use-system-pip", action="store_true")
    parser.add_argument("project", nargs="?", default=os.getcwd())
    args = parser.parse_args(argv)

    root = os.path.abspath(args.project)
    requirement_files = list(dict.fromkeys(os.path.abspath(r) for r in args.requirement))
    if not requirement_files:
        requirement_files = [os.path.join(root, n) for n in DEFAULT_FILES if os.path.isfile(os.path.join(root, n))]
    setup_py = os.path.join(root, "setup.py")

    name, version, directs = None, None, []
    try:
        if os.path.isfile(setup_py):
            name, version, directs = read_setup(setup_py, root)
        done = set()
        for path in requirement_files:
            directs.extend(read_requirements(path, root, done))
    except (OSError, SyntaxError, ValueError) as e:
        print("depy: couldn't read the project's requirements: %s" % e, file=sys.stderr)
        return 3
    if not requirement_files and not os.path.isfile(setup_py):
        print("depy: no requirements file or setup.py in %s" % root, file=sys.stderr)
        return 2

    top_file = relative(setup_py, root) if os.path.isfile(setup_py) else relative(requirement_files[0], root)
    top = graph(name or os.path.basename(root), version, directs, top_file, None)
    with open(args.out, "w", encoding="utf-8") as f:
        json.dump({"graphs": [top]}, f)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
